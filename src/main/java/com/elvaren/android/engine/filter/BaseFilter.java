/*
 * Wraps one GL ES 2.0 program that draws a textured full-screen quad. The program and a vertex
 * buffer holding the quad are created lazily by init, which prepare, useProgram and draw also
 * reach. release destroys them, after which init can rebuild them. draw binds the buffer, points
 * aPosition and aTextureCoord into it, lets applyUniforms set uniforms and draws the strip. rotate
 * rewrites the texture coordinates in this filter's vertex array and uploads them again when the
 * buffer exists; handle lookups are cached by name until release.
 */
package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * One GL program that draws a full-screen quad from the texture bound to unit 0. Subclasses
 * upload their own uniforms in applyUniforms. The program is built on init (or prepare) and freed
 * on release (or recycle), both on the thread that owns the GL context.
 */
public class BaseFilter {
    /**
     * The default vertex shader, which passes positions through and hands the first two texture
     * coordinates to the fragment stage.
     */
    public static final String PASS_THROUGH_VERTEX = "attribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying mediump vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n";
    /**
     * The default fragment shader, which outputs the sampled texel unchanged.
     */
    public static final String PASS_THROUGH_FRAGMENT = "varying mediump vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";

    /**
     * Four vertices of a triangle strip, each x, y, z, u, v.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f};

    /**
     * Defaults to the runtime class's simple name, so subclasses get their own name without
     * setting it.
     */
    protected String name = getClass().getSimpleName();
    /**
     * Flipped by each call of rotate, so it is set while the texture lies sideways.
     */
    protected boolean sideways = false;

    private final String vertexSource;
    private final String fragmentSource;
    /**
     * Each filter gets its own copy of the quad, so rotate never changes QUAD or other filters.
     */
    private final float[] vertices = QUAD.clone();
    /**
     * Caches locations by name. They belong to the current program, which is why release clears
     * the cache.
     */
    private final HashMap<String, Integer> handles = new HashMap<>();
    private int program;
    private int vertexBuffer;
    private boolean initialized;
    private boolean enabled = true;
    protected int viewWidth;
    protected int viewHeight;

    public BaseFilter() {
        this(PASS_THROUGH_VERTEX, PASS_THROUGH_FRAGMENT);
    }

    public BaseFilter(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void init() {
        // Repeat calls do nothing, so every draw can call init without rebuilding the program.
        if (initialized) {
            return;
        }
        program = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The shaders are no longer needed once linked into the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Creates and fills the quad buffer now, while the GL context is current.
        getVertexBuffer();
        initialized = true;
    }

    public void prepare() {
        init();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void useProgram() {
        // Builds the program on first use, so a filter can be drawn without an explicit init.
        init();
        GLES20.glUseProgram(program);
    }

    /**
     * Location of a uniform or, when there is no uniform by that name, of an attribute; -1 when
     * the program has neither.
     */
    public int getHandle(String handleName) {
        // Looks for a uniform first, then an attribute of the same name. The result is cached even
        // when it is -1, so a missing name is looked up only once per program.
        Integer handle = handles.get(handleName);
        if (handle == null) {
            handle = GLES20.glGetUniformLocation(program, handleName);
            if (handle < 0) {
                handle = GLES20.glGetAttribLocation(program, handleName);
            }
            handles.put(handleName, handle);
        }
        return handle;
    }

    public int uniformLocation(String handleName) {
        return getHandle(handleName);
    }

    /**
     * Id of the buffer holding the quad, made on first use.
     */
    public int getVertexBuffer() {
        // Zero means "no buffer yet". After release resets it, the next call creates and fills a
        // fresh buffer.
        if (vertexBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            vertexBuffer = ids[0];
            uploadVertices();
        }
        return vertexBuffer;
    }

    private void uploadVertices() {
        // GL reads the data from native memory, so a direct buffer in native byte order is needed.
        // 20 floats at 4 bytes each make 80 bytes.
        FloatBuffer data = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        data.put(vertices).position(0);
        // Unbinds afterwards so later array-buffer calls elsewhere do not write into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    protected void applyUniforms() {
        // The sampler always reads unit 0, the unit draw expects the input texture on.
        GLES20.glUniform1i(getHandle("sTexture"), 0);
    }

    /**
     * Binds a second input texture; filters that blend two inputs override it.
     */
    protected void bindSecondTexture(int textureId) {
    }

    /**
     * Draws the quad with the texture bound to unit 0 as input.
     */
    public void draw() {
        useProgram();
        int position = getHandle("aPosition");
        int texCoord = getHandle("aTextureCoord");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getVertexBuffer());
        GLES20.glEnableVertexAttribArray(position);
        // The stride is 20 bytes, five floats per vertex. Position is the first 3 floats at offset
        // 0, and the texture coordinate is the next 2 at byte offset 12.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, 12);
        // Runs after the program is in use, because glUniform calls apply to the current program.
        applyUniforms();
        // Four strip vertices make two triangles that cover the whole viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Disables the arrays and unbinds the buffer so the next program starts from clean
        // attribute state.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setSize(int width, int height) {
        setViewSize(width, height);
    }

    /**
     * Turns the texture coordinates a quarter turn, (u, v) to (v, 1 - u).
     */
    public void rotate() {
        // Maps each (u, v) to (v, 1 - u), so corner (0,0) goes to (0,1), then (1,1), then (1,0).
        // Four calls bring it back to (0,0).
        for (int i = 0; i < vertices.length; i += 5) {
            float u = vertices[i + 3];
            vertices[i + 3] = vertices[i + 4];
            vertices[i + 4] = 1f - u;
        }
        sideways = !sideways;
        // Uploads again only when a buffer exists. Otherwise getVertexBuffer uploads the current
        // vertices when it creates one.
        if (vertexBuffer != 0) {
            uploadVertices();
        }
    }

    public BaseFilter copy() {
        // The copy is a plain BaseFilter with the same shaders, name, flags and texture
        // coordinates but no GL objects. It builds its own program on first use.
        BaseFilter filter = new BaseFilter(vertexSource, fragmentSource);
        filter.name = name;
        filter.enabled = enabled;
        filter.sideways = sideways;
        System.arraycopy(vertices, 0, filter.vertices, 0, vertices.length);
        return filter;
    }

    public void release() {
        // Must run on the thread that owns the GL context. Zeroing the ids lets release be called
        // twice and lets init rebuild everything.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (vertexBuffer != 0) {
            GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
            vertexBuffer = 0;
        }
        // A rebuilt program can have different locations, so the cached ones are dropped.
        handles.clear();
        initialized = false;
    }

    public void recycle() {
        release();
    }
}
