/*
 * Builds a GLES 2.0 program from one raw resource text, compiled once as a vertex shader with
 * VERTEX_SHADER defined and once as a fragment shader with FRAGMENT_SHADER defined. After linking,
 * it records fixed attribute and uniform locations and binds two samplers to texture units 0 and
 * 1. makeCurrent installs the program and copies those locations into PileRenderer's static
 * fields. Those fields therefore hold the locations of whichever program was made current last.
 * All GL calls need a current GL context on the calling thread.
 */
package org.lorratec.impile;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ShaderProgram {
    /**
     * The program last installed through makeCurrent, shared by all instances; it is null until
     * the first call.
     */
    private static ShaderProgram current;
    private int programId;
    private int positionAttrib;
    private int texCoordAttrib;
    private int mvpMatrixUniform;
    private int intUniform;
    private int floatUniform;
    private int vec2Uniform;
    private int vec3Uniform;
    private int vec4Uniform;

    /**
     * Any failed step (unreadable text, either compile, program creation or link) leaves programId
     * at 0, skips the location lookups and ends in PileRenderer.throwError.
     */
    ShaderProgram(Resources res, int resourceId) {
        // Read code into string
        String shaderCode = readRawResource(res, resourceId), vertexCode = null, fragmentCode = null;
        if (shaderCode == null)
            programId = 0;
        else {
            // Putting the define first makes it precede the whole shared text: the vertex source
            // is "#define VERTEX_SHADER" on one line, followed by every resource line.
            vertexCode = "#define VERTEX_SHADER\n" + shaderCode;
            fragmentCode = "#define FRAGMENT_SHADER\n" + shaderCode;
            int vs = compileShader(GLES20.GL_VERTEX_SHADER, vertexCode);
            if (vs == 0)
                programId = 0;
            else {
                int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);
                if (fs == 0)
                    programId = 0;
                else {
                    programId = GLES20.glCreateProgram();
                    // glCreateProgram returns 0 on failure. programId then stays 0 and the
                    // throwError branch below runs.
                    if (programId != 0) {
                        GLES20.glAttachShader(programId, vs);
                        PileRenderer.checkGlError("glAttachShader for vs");
                        GLES20.glAttachShader(programId, fs);
                        PileRenderer.checkGlError("glAttachShader for fs");
                        GLES20.glLinkProgram(programId);
                        int[] linkStatus = new int[1];
                        GLES20.glGetProgramiv(programId,  GLES20.GL_LINK_STATUS, linkStatus, 0);
                        // A failed link logs the program info log and deletes the program, so
                        // programId falls back to 0.
                        if (linkStatus[0] != GLES20.GL_TRUE) {
                            Log.e("ImPile", "Could not link program: ");
                            Log.e("ImPile", GLES20.glGetProgramInfoLog(programId));
                            GLES20.glDeleteProgram(programId);
                            programId = 0;
                        }
                    }
                    // An attached shader is only flagged here and goes with its program.
                    GLES20.glDeleteShader(fs);
                }
                // This runs whenever the vertex shader compiled, even if the fragment compile
                // failed, so the vertex shader is never kept.
                GLES20.glDeleteShader(vs);
            }
        }
        if (programId != 0) {
            // A name the linked program does not use gives -1, which is stored as is.
            positionAttrib = GLES20.glGetAttribLocation(programId, "aPosition");
            texCoordAttrib = GLES20.glGetAttribLocation(programId, "aTextureCoord");
            mvpMatrixUniform = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
            intUniform = GLES20.glGetUniformLocation(programId, "uInt");
            floatUniform = GLES20.glGetUniformLocation(programId, "uFloat");
            vec2Uniform = GLES20.glGetUniformLocation(programId, "uVec2");
            vec3Uniform = GLES20.glGetUniformLocation(programId, "uVec3");
            vec4Uniform = GLES20.glGetUniformLocation(programId, "uVec4");
            int unit0_uniform = GLES20.glGetUniformLocation(programId, "s_texture_unit0");
            int unit1_uniform = GLES20.glGetUniformLocation(programId, "s_texture_unit1");
            // makeCurrent has to come before glUniform1i, which sets uniforms on the program in
            // use.
            makeCurrent();
            // A -1 location means the shader lacks that sampler, so the call is skipped.
            if (unit0_uniform != -1) GLES20.glUniform1i(unit0_uniform, 0);
            if (unit1_uniform != -1) GLES20.glUniform1i(unit1_uniform, 1);
        } else
            PileRenderer.throwError("mSTRProgram == 0");
    }

    /**
     * Returns a shader handle, or 0 if creation or compilation fails. A failed shader is logged
     * with its type constant and info log, then deleted, so callers only need to test for 0.
     */
    private static int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) return 0;
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("ImPile", "Could not compile shader " + shaderType + ":");
            Log.e("ImPile", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    // Read resource
    private static String readRawResource(Resources res, int resourceId) {
        String result = null;
        InputStream inputStream = res.openRawResource(resourceId);
        if (inputStream != null) {
            StringBuilder body = new StringBuilder();
            try
            {
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                String nextLine;

                while ((nextLine = bufferedReader.readLine()) != null)
                {
                    body.append(nextLine);
                    body.append('\n');
                }
                result = body.toString();
            }
            catch (IOException e)
            {
                return null;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ignored) { }
            }
        }
        return result;
    }

    /**
     * The check uses equals, which this class does not override, so it compares identity; only a
     * different program triggers glUseProgram and the copy. The generic uniforms land under
     * PileRenderer's own names: uInt in blurPassUniform, uFloat in fxaaScaleUniform, uVec2 in
     * paramsUniform and uVec3 in blurWeightsUniform.
     */
    final void makeCurrent() {
        if (!equals(current)) {
            current = this;
            GLES20.glUseProgram(programId);
            PileRenderer.programId = programId;
            PileRenderer.positionAttrib = positionAttrib;
            PileRenderer.texCoordAttrib = texCoordAttrib;
            PileRenderer.mvpMatrixUniform = mvpMatrixUniform;
            PileRenderer.blurPassUniform = intUniform;
            PileRenderer.fxaaScaleUniform = floatUniform;
            PileRenderer.paramsUniform = vec2Uniform;
            PileRenderer.blurWeightsUniform = vec3Uniform;
            PileRenderer.vec4Uniform = vec4Uniform;
        }
    }
}
