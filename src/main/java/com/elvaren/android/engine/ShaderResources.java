/*
 * Gathers integer resource ids under readable names inside one nested class of constants. Each
 * value is a plain int literal, which makes it a compile-time constant. The compiler copies such a
 * constant into every class that reads it, so changing a value only takes effect where those
 * classes are recompiled. Such constants can also serve as switch case labels.
 */
package com.elvaren.android.engine;

/**
 * Raw resource ids of the engine's shaders and textures.
 */
public final class ShaderResources {

    /**
     * Entries follow the resource names. Their values rise in the same order as the names sorted
     * by character code, and each value is distinct, so no two names share an id. A new entry
     * needs a value that clashes with none of these and must agree with the id the resource table
     * assigns to that name.
     */
    public static final class RawShaders {
        /**
         * Entries without a frag or vert suffix, such as these three, sit in the same rising
         * sequence as the shader entries rather than in a separate group.
         */
        public static final int a_14_texture03 = 2131427328;
        public static final int a_16_texture2_1224 = 2131427329;
        public static final int a_30_texture04 = 2131427330;
        public static final int art_h_light = 2131427331;
        /**
         * Several names come in frag and vert pairs that share a prefix, such as bb_ss_h_frag with
         * bb_ss_h_vert and bb_ss_v_frag with bb_ss_v_vert.
         */
        public static final int bb_ss_frag = 2131427332;
        public static final int bb_ss_h_frag = 2131427333;
        public static final int bb_ss_h_vert = 2131427334;
        public static final int bb_ss_v_frag = 2131427335;
        public static final int bb_ss_v_vert = 2131427336;
        public static final int bb_ss_vert = 2131427337;
        /**
         * From here many prefixes appear twice, once with de_frag and once with main_frag. A few
         * have only a main_frag entry, such as invert, scc and sg, and some have a plain frag
         * entry beside them.
         */
        public static final int bh_de_frag = 2131427338;
        public static final int bh_main_frag = 2131427339;
        public static final int bl_de_frag = 2131427340;
        public static final int bl_main_frag = 2131427341;
        /**
         * From this entry to the end of the class, each value is exactly one more than the entry
         * before it.
         */
        public static final int bm_de_frag = 2131427362;
        public static final int bm_main_frag = 2131427363;
        public static final int bn_de_frag = 2131427364;
        public static final int bn_main_frag = 2131427365;
        public static final int bo_de_frag = 2131427366;
        public static final int bo_main_frag = 2131427367;
        public static final int brighteness_de_frag = 2131427368;
        public static final int brighteness_main_frag = 2131427369;
        public static final int bs_de_frag = 2131427370;
        public static final int bs_main_frag = 2131427371;
        public static final int bsl_de_frag = 2131427372;
        public static final int bsl_main_frag = 2131427373;
        public static final int bti_ss2_frag = 2131427374;
        public static final int bti_ss3_frag = 2131427375;
        public static final int bti_ss_frag = 2131427376;
        public static final int contrast_de_frag = 2131427377;
        public static final int contrast_main_frag = 2131427378;
        public static final int cs_de_frag = 2131427379;
        public static final int cs_main_frag = 2131427380;
        public static final int dacho_clut = 2131427381;
        public static final int de_frag = 2131427382;
        public static final int de_vert = 2131427383;
        public static final int ds_de_frag = 2131427384;
        public static final int ds_main_frag = 2131427385;
        public static final int eb_frag = 2131427386;
        public static final int exposure_de_frag = 2131427387;
        public static final int exposure_main_frag = 2131427388;
        public static final int fl_frag = 2131427389;
        public static final int gill = 2131427390;
        public static final int hs_de_frag = 2131427391;
        public static final int hs_frag = 2131427392;
        public static final int hs_main_frag = 2131427393;
        public static final int i10 = 2131427394;
        public static final int inkel = 2131427395;
        public static final int invert_main_frag = 2131427396;
        public static final int ip_de_frag = 2131427397;
        public static final int ip_main_frag = 2131427398;
        public static final int iris = 2131427399;
        public static final int jaejungim_4 = 2131427400;
        public static final int jessie = 2131427401;
        public static final int kabi_clut_before = 2131427402;
        public static final int ks_de_frag = 2131427403;
        public static final int ks_main_frag = 2131427404;
        public static final int lfts_frag = 2131427405;
        public static final int lj_frag = 2131427406;
        /**
         * main_end and main_start each have both a frag id and a vert id, listed next to each
         * other.
         */
        public static final int main_end_frag = 2131427407;
        public static final int main_end_vert = 2131427408;
        public static final int main_start_frag = 2131427409;
        public static final int main_start_vert = 2131427410;
        public static final int preview_vignette_de_frag = 2131427411;
        public static final int preview_vignette_main_frag = 2131427412;
        public static final int pureface = 2131427413;
        public static final int saturation_de_frag = 2131427414;
        public static final int saturation_main_frag = 2131427415;
        public static final int scc_main_frag = 2131427416;
        public static final int sg_main_frag = 2131427417;
        public static final int ss2_frag = 2131427418;
        public static final int ss3_frag = 2131427419;
        public static final int ss7_frag = 2131427420;
        public static final int ss8_frag = 2131427421;
        public static final int ss_de_frag = 2131427422;
        public static final int ss_frag = 2131427423;
        public static final int ss_main_frag = 2131427424;
        /**
         * The ssb and ssf groups each have eight ids: head, declaration, body and body_variable,
         * once for frag and once for vert.
         */
        public static final int ssb_frag_body = 2131427425;
        public static final int ssb_frag_body_variable = 2131427426;
        public static final int ssb_frag_declaration = 2131427427;
        public static final int ssb_frag_head = 2131427428;
        public static final int ssb_vert_body = 2131427429;
        public static final int ssb_vert_body_variable = 2131427430;
        public static final int ssb_vert_declaration = 2131427431;
        public static final int ssb_vert_head = 2131427432;
        public static final int ssf_frag_body = 2131427433;
        public static final int ssf_frag_body_variable = 2131427434;
        public static final int ssf_frag_declaration = 2131427435;
        public static final int ssf_frag_head = 2131427436;
        public static final int ssf_vert_body = 2131427437;
        public static final int ssf_vert_body_variable = 2131427438;
        public static final int ssf_vert_declaration = 2131427439;
        public static final int ssf_vert_head = 2131427440;
        /**
         * sts has both a frag id and a vert id. The entries after it through the end mostly carry
         * no suffix or a single frag variant.
         */
        public static final int sts_frag = 2131427441;
        public static final int sts_vert = 2131427442;
        public static final int surubu_multiply_blend_480 = 2131427443;
        public static final int t_2_lighten = 2131427444;
        public static final int t_5_vinet = 2131427445;
        public static final int town_clut_before = 2131427446;
        public static final int tts_frag = 2131427447;
        public static final int ul_de_frag = 2131427448;
        public static final int ul_frag = 2131427449;
        public static final int ul_main_frag = 2131427450;
        public static final int vignette_de_frag = 2131427451;
        public static final int vignette_main_frag = 2131427452;
        public static final int vinnet_e_2 = 2131427453;
        public static final int vinnet_f_1 = 2131427454;
        public static final int vinnet_sutro_overlay = 2131427455;

    }
}
