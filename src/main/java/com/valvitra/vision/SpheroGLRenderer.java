/*
 * Copies each camera frame into an offscreen RGBA texture on the GL thread and hands that
 * texture's name to a callback. GLSurfaceView calls the three renderer methods in order.
 * onSurfaceCreated makes the external camera texture and hands its SurfaceTexture to the callback.
 * It also compiles the Shader and uploads a full-screen quad. onSurfaceChanged builds a
 * framebuffer whose colour texture matches the surface size. onDrawFrame latches the newest camera
 * image, draws it into that framebuffer and reports the texture. setCallback must come before the
 * surface is created, because each of these methods calls the callback with no null check.
 */
package com.valvitra.vision;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the camera's frames into a framebuffer texture using the Shader.
 */
public class SpheroGLRenderer implements GLSurfaceView.Renderer
{
    public interface ICallback
    {
        void onSurfaceTextureGenerated( SurfaceTexture surfaceTexture );

        void onSurfaceSizeChanged( int width, int height );

        void onFramebufferRendered( int textureName );
    }

    private static final String kVertexShaderCode =
            "attribute vec4 vPosition; attribute vec2 vUV; uniform mat4 uProjection, uModelView;\n" +
            "varying vec2 uv;\n" +
            "void main() { uv = vUV; gl_Position = uProjection * uModelView * vPosition; }\n";

    private static final String kFragmentShaderCode =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; uniform samplerExternalOES sTex; varying vec2 uv;\n" +
            "void main() { gl_FragColor = texture2D(sTex, uv); }\n";

    private final boolean _flip;
    private final boolean _mirror;
    private ICallback _callback;
    private SurfaceTexture _surfaceTexture;
    private Shader _shader;
    private Shader.VertexBinding _vertexBinding;
    // The camera's external texture, then the framebuffer's colour texture.
    private final int[] _textures = new int[ 2 ];
    private final int[] _buffers = new int[ 2 ];
    private final int[] _framebuffer = new int[ 1 ];
    private int _width;
    private int _height;

    /**
     * @param flip   Flips the camera image vertically
     * @param mirror Mirrors the camera image horizontally
     */
    public SpheroGLRenderer( boolean flip, boolean mirror )
    {
        _flip = flip;
        _mirror = mirror;
    }

    public void setCallback( ICallback callback )
    {
        _callback = callback;
    }

    /**
     * Makes the camera texture and its SurfaceTexture, the Shader and the quad it draws.
     */
    @Override
    public void onSurfaceCreated( GL10 gl, EGLConfig config )
    {
        GLES20.glGenTextures( 1, _textures, 0 );
        GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textures[ 0 ] );
        _surfaceTexture = new SurfaceTexture( _textures[ 0 ] );
        _callback.onSurfaceTextureGenerated( _surfaceTexture );

        // The fragment source is passed first and the vertex source second.
        _shader = new Shader( kFragmentShaderCode, kVertexShaderCode );

        // Mirroring swaps the u coordinates and flipping swaps the v coordinates. For example,
        // with mirror true, u0 is 1, so the bottom-left vertex samples u = 1 and the bottom-right
        // vertex samples u = 0.
        float u0 = _mirror ? 1 : 0;
        float v0 = _flip ? 1 : 0;
        // Four positions (3 floats each), then their UVs (2 floats each).
        float[] vertices = { -1, -1, 0, 1, -1, 0, -1, 1, 0, 1, 1, 0,
                u0, v0, 1 - u0, v0, u0, 1 - v0, 1 - u0, 1 - v0 };
        // Two triangles, (bottom-left, bottom-right, top-left) and (top-left, bottom-right,
        // top-right), cover the whole quad.
        short[] indices = { 0, 1, 2, 2, 1, 3 };

        GLES20.glGenBuffers( 2, _buffers, 0 );
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, _buffers[ 0 ] );
        // The size is given in bytes: 20 floats × 4 = 80.
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, vertices.length * 4, FloatBuffer.wrap( vertices ), GLES20.GL_STATIC_DRAW );
        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, _buffers[ 1 ] );
        // 6 shorts × 2 = 12 bytes.
        GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * 2, ShortBuffer.wrap( indices ), GLES20.GL_STATIC_DRAW );
        // 12 × 4 = 48 is the byte offset just past the twelve position floats, where the UVs
        // begin.
        _vertexBinding = new Shader.VertexBinding( _buffers[ 0 ], 0, 12 * 4, _buffers[ 1 ], indices.length );
    }

    /**
     * Makes a framebuffer with a colour texture of the given size.
     */
    @Override
    public void onSurfaceChanged( GL10 gl, int width, int height )
    {
        // Slot 1 holds the colour texture, so slot 0, the camera texture made in onSurfaceCreated,
        // is left untouched.
        GLES20.glGenTextures( 1, _textures, 1 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, _textures[ 1 ] );
        // Null data allocates width × height storage with no initial contents.
        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null );
        // Without mipmaps, the default minification filter would leave the texture incomplete, so
        // LINEAR is set.
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );

        GLES20.glGenFramebuffers( 1, _framebuffer, 0 );
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, _framebuffer[ 0 ] );
        GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, _textures[ 1 ], 0 );
        // Rebinding framebuffer 0 sends any later drawing back to the default surface.
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );

        _width = width;
        _height = height;
        _callback.onSurfaceSizeChanged( width, height );
    }

    /**
     * Draws the camera's latest image into the framebuffer.
     */
    @Override
    public void onDrawFrame( GL10 gl )
    {
        // Latches the newest camera image into the external texture. This must run on the GL
        // thread that owns the context.
        _surfaceTexture.updateTexImage();

        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, _framebuffer[ 0 ] );
        // The viewport is set to the texture's size so that the quad fills the whole texture.
        GLES20.glViewport( 0, 0, _width, _height );
        _shader.activate();
        _shader.draw( _vertexBinding, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textures[ 0 ] );
        _shader.deactivate();
        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );

        // Reports the framebuffer's colour texture, not the camera texture.
        _callback.onFramebufferRendered( _textures[ 1 ] );
    }

    /**
     * Deletes the textures, buffers and framebuffer made here; SpheroCamera releases the SurfaceTexture.
     */
    public void cleanup()
    {
        // GL deletions only take effect with this renderer's context current, so this is called on
        // its GL thread.
        GLES20.glDeleteFramebuffers( 1, _framebuffer, 0 );
        GLES20.glDeleteBuffers( 2, _buffers, 0 );
        GLES20.glDeleteTextures( 2, _textures, 0 );
    }
}
