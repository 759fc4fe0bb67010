/*
 * Builds one GLES 2.0 program from vertex and fragment source, and lets subclass renderers look up
 * attribute and uniform locations in it. A subclass calls makeProgram first, on the GL thread
 * while its context is current, because the lookups read mProgram. A compile or link failure is
 * written to the log with the driver's info log and does not throw.
 */
package lm.tozmart.camera.base;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Compiles and links the shader program that a renderer draws with, and looks up its locations.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "BaseRenderer";
    /**
     * Program handle that the lookups read; it is 0 until makeProgram runs.
     */
    private int mProgram = 0;

    protected void makeProgram(String vertexSource, String fragmentSource) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(mProgram, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(mProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(mProgram));
        }
        // Leaves the program current, so the subclass can set uniforms and draw without binding it
        // again.
        GLES20.glUseProgram(mProgram);
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Returns -1 for a name that is not an active variable of the linked program.
     */
    protected int getAttrib(String name) {
        return GLES20.glGetAttribLocation(mProgram, name);
    }

    protected int getUniform(String name) {
        return GLES20.glGetUniformLocation(mProgram, name);
    }
}
