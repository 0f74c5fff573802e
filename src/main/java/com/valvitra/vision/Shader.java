package com.valvitra.vision;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

/**
 * Draws a texture to the screen using simple vertex and fragment shaders.
 */
public class Shader
{

    /**
     * Describes geometry already uploaded to GL buffers. The start values are byte offsets into
     * the vertex buffer. Positions are 3 floats and UVs are 2 floats per vertex, each tightly
     * packed (stride 0).
     */
    public static class VertexBinding
    {
        private final int _vertexBuffer;
        private final int _positionStart;
        private final int _uvStart;
        private final int _indexBuffer;
        private final int _vertexCount;

        public VertexBinding( int vertexBuffer, int positionStart, int uvStart, int indexBuffer, int vertexCount )
        {
            _vertexBuffer = vertexBuffer;
            _positionStart = positionStart;
            _uvStart = uvStart;
            _indexBuffer = indexBuffer;
            _vertexCount = vertexCount;
        }

        public int getVertexBuffer()
        {
            return _vertexBuffer;
        }

        public int getIndexBuffer()
        {
            return _indexBuffer;
        }

        public int getPositionStart()
        {
            return _positionStart;
        }

        public int getUVStart()
        {
            return _uvStart;
        }

        public int getVertexCount()
        {
            return _vertexCount;
        }
    }

    private static final String kLogTag = "Shader";

    private enum ShaderType
    {
        Vertex,
        Fragment
    }

    private int _programName;
    private int _positionAttributeHandle;
    private int _uvAttributeHandle;
    private int _projectionUniformHandle;
    private int _modelViewUniformHandle;
    private int _textureUniformHandle;
    /**
     * Column-major 4x4 matrices. They stay identity until a setter is called and are uploaded on
     * every draw.
     */
    private float[] _projectionMatrix = new float[ 16 ];
    private float[] _modelViewMatrix = new float[ 16 ];

    private static final String kPositionAttributeName = "vPosition";
    private static final String kUVAttributeName = "vUV";
    private static final String kProjectionUniformName = "uProjection";
    private static final String kModelViewUniformName = "uModelView";
    private static final String kTextureUniformName = "sTex";

    /**
     * Constructs a new shader for drawing Camera Frames onto the screen
     *
     * @param fragmentShaderCode Source code for the Fragment (Pixel) Shader
     * @param vertexShaderCode   Source code for the Vertex Shader
     */
    public Shader( String fragmentShaderCode, String vertexShaderCode )
    {
        // Every GLES20 call here needs a GL context current on the calling thread. Compile or link
        // errors throw RuntimeException.
        _programName = loadProgram( vertexShaderCode, fragmentShaderCode );

        // The shader sources must declare these exact names. A name that is missing or optimized
        // out yields -1.
        _positionAttributeHandle = GLES20.glGetAttribLocation( _programName, kPositionAttributeName );
        _uvAttributeHandle = GLES20.glGetAttribLocation( _programName, kUVAttributeName );
        _textureUniformHandle = GLES20.glGetUniformLocation( _programName, kTextureUniformName );
        _projectionUniformHandle = GLES20.glGetUniformLocation(_programName, kProjectionUniformName);
        _modelViewUniformHandle = GLES20.glGetUniformLocation(_programName, kModelViewUniformName);

        //Initialize to Identity matrices
        Matrix.setIdentityM(_projectionMatrix, 0);
        Matrix.setIdentityM(_modelViewMatrix, 0);
    }

    /**
     * Must be called before draw, because glUniform* calls apply to the program currently in use.
     */
    public void activate()
    {
        GLES20.glUseProgram( _programName );
    }

    public void deactivate()
    {
    }

    /**
     * Draws a SurfaceTexture with Video Information onto this Context
     *
     * @param vertexBinding Vertex and index buffers describing the geometry to draw
     * @param textureTarget Type of Texture being used for Video.
     * @param videoTexture  Name of the OpenGL Handle returned to you as an Integer.
     */
    public void draw( VertexBinding vertexBinding, int textureTarget, int videoTexture )
    {
        // Attribute arrays and buffer bindings stay enabled and bound after draw returns.
        GLES20.glEnableVertexAttribArray( _positionAttributeHandle );
        GLES20.glEnableVertexAttribArray( _uvAttributeHandle );

        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vertexBinding.getVertexBuffer() );

        // The last argument is read as a byte offset into the buffer bound just above, not as a
        // client-side pointer.
        GLES20.glVertexAttribPointer( _positionAttributeHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBinding.getPositionStart() );
        GLES20.glVertexAttribPointer( _uvAttributeHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBinding.getUVStart() );

        GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, vertexBinding.getIndexBuffer() );

        // Unit 0 here must match the sampler value 0 set below. textureTarget must match the
        // sampler type that sTex is declared with.
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( textureTarget, videoTexture );

        // transpose must be false in GLES 2.0, so matrices are sent column-major, the layout
        // android.opengl.Matrix produces.
        GLES20.glUniformMatrix4fv(_projectionUniformHandle, 1, false, _projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(_modelViewUniformHandle, 1, false, _modelViewMatrix, 0);
        GLES20.glUniform1i( _textureUniformHandle, 0 );

        // The count is the number of 16-bit indices read from offset 0 of the element buffer, so
        // vertices are addressable only up to index 65535.
        GLES20.glDrawElements( GLES20.GL_TRIANGLES, vertexBinding.getVertexCount(), GLES20.GL_UNSIGNED_SHORT, 0 );
    }

    /**
     * Compiles a two-shader OpenGL Program Handle
     *
     * @param vertexShaderCode String containing source to the Vertex Shader
     * @param fragmentShaderCode String containing source to the Pixel Shader
     *
     * @return Name of shader program (OpenGL Handle)
     */
    private int loadProgram( String vertexShaderCode, String fragmentShaderCode )
    {
        int vertexShaderName = loadShader( ShaderType.Vertex, vertexShaderCode );
        int fragmentShaderName = loadShader( ShaderType.Fragment, fragmentShaderCode );

        int programName = GLES20.glCreateProgram();

        GLES20.glAttachShader( programName, vertexShaderName );
        GLES20.glAttachShader( programName, fragmentShaderName );

        GLES20.glLinkProgram( programName );

        int[] result = new int[ 1 ];
        // A status of 0 means the link failed. The info log is written to logcat before throwing.
        GLES20.glGetProgramiv( programName, GLES20.GL_LINK_STATUS, result, 0 );

        if( result[ 0 ] == 0 )
        {
            String error = GLES20.glGetProgramInfoLog( programName );
            Log.e( kLogTag, error );
            GLES20.glDeleteShader( vertexShaderName );
            GLES20.glDeleteShader( fragmentShaderName );
            GLES20.glDeleteProgram( programName );
            throw new RuntimeException( "Failed to link program!" );
        }

        // The individual shader programs can be deleted now that they have been linked
        GLES20.glDeleteShader( vertexShaderName );
        GLES20.glDeleteShader( fragmentShaderName );
        return programName;
    }

    /**
     * Compiles a shader with the given shader code and returns it's compiled name.
     *
     * @param type       Type of shader being compiled
     * @param shaderCode source of shader program
     *
     * @return OpenGL Handle to shader program
     *
     * @exception RuntimeException Thrown if the shader source does not compile
     */
    private int loadShader( ShaderType type, String shaderCode )
    {
        int shaderName;

        switch( type )
        {
            case Vertex:
                shaderName = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
                break;

            case Fragment:
                shaderName = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
                break;

            // Reachable only if ShaderType gains a constant not handled above.
            default:
                throw new RuntimeException( "Invalid Shader Type: " + type );
        }


        GLES20.glShaderSource( shaderName, shaderCode );
        GLES20.glCompileShader( shaderName );

        int[] result = new int[ 1 ];
        // A status of 0 means the compile failed. The compiler log is written to logcat before
        // throwing.
        GLES20.glGetShaderiv( shaderName, GLES20.GL_COMPILE_STATUS, result, 0 );

        if( result[ 0 ] == 0 )
        {
            String error = GLES20.glGetShaderInfoLog( shaderName );
            Log.e( kLogTag, error );
            throw new RuntimeException( "Failed to Compile Shader!" );
        }

        return shaderName;
    }

    /**
     * Sets Shader Projection Matrix
     *
     * @param matrix 4*4 projection matrix. You can create this easily using the android.opengl.Matrix.perspectiveM method.
     */
    public void setProjectionMatrix( float[] matrix )
    {
        // Copies the array, so later changes by the caller have no effect until this is called
        // again. Expects 16 floats.
        _projectionMatrix = matrix.clone();
    }

    /**
     * Sets Shader Model View Matrix
     *
     * @param matrix 4*4 Model View matrix. You can create this easily using the android.opengl.Matrix.setLookAtM method.
     */
    public void setModelViewMatrix( float[] matrix )
    {
        _modelViewMatrix = matrix.clone();
    }
}
