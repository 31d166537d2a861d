/*
 * Draws the game's 3D content through the MascotCapsule micro3d API. loadFigures loads the figures
 * and the two textures named by resource 211, and setViewport builds the shared renderer objects.
 * Each frame then calls render to set the camera and bind the Graphics, then any of drawFigure,
 * drawPrimitives or drawSprite, then present to flush and release. The micro3d objects and buffers
 * are static and shared by every instance, while each instance has its own Scene and viewport.
 * Matrix3 axes use 1024 as one, so they are shifted left by 2 to reach the 4096 scale of
 * AffineTrans.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FigureRenderer {
    /**
     * Holds the vertices that drawPrimitives expands, three ints per vertex, so a faces row may
     * reference at most 96 vertices in total.
     */
    private static final int[] vertexBuffer = new int[288];
    private static final int[] uvBuffer = new int[192];
    /**
     * Point-sprite parameters for drawSprite: the size in slots 0 and 1, the texture corners in
     * slots 3 to 6, and 0 in slot 7.
     */
    private static final int[] quadBuffer = new int[8];
    private static final int[] pointBuffer = new int[3];
    private static final int[] attrBuffer = new int[3];

    private static FigureLayout layout;
    private static Effect3D effect;
    private static Graphics3D renderer3D;
    private static AffineTrans modelTrans;
    private static AffineTrans viewTrans;
    private static AffineTrans combinedTrans;
    private static Light light;
    private static Vector3D lightDir;
    private static Vector3D lightDirView;
    private static Vector3D camPos;
    private static Vector3D camTarget;
    private static Vector3D camUp;
    private static Texture textureA;
    private static Texture textureB;
    private static Figure[] figures;
    /**
     * Four ints per sprite from resource 210, reloaded on each setViewport: texture id, u, v and
     * edge length.
     */
    private static int[] frameData;

    private Scene scene;
    private int screenX;
    private int screenY;
    private int screenWidth;
    private int screenHeight;

    public final Scene getScene() { return scene; }
    public final int getScreenWidth() { return screenWidth; }
    public final int getScreenHeight() { return screenHeight; }

    /**
     * Must run before drawFigure and drawPrimitives, which read figures and the textures. Column 2
     * of row i in resource 211 names the figure file, and rows with a negative id or a resource of
     * type 4 stay null. Column 1 picks textureA for 14 or textureB for 15. A figure that throws
     * IOException stays null and loading goes on, but any other exception ends the method and
     * leaves all later rows null.
     */
    public final void loadFigures() {
        try {
            String texPath = ResourceManager.getResourcePath(14, ".bin");
            textureA = new Texture(texPath, true);

            texPath = ResourceManager.getResourcePath(15, ".bin");
            textureB = new Texture(texPath, true);

            int figCount = ResourceManager.getResourceHeight(211);
            figures = new Figure[figCount];

            for (int i = 0; i < figCount; i++) {
                if (figures[i] != null) continue;
                int figResId = ResourceManager.getPixel(211, i, 2);
                if (figResId < 0) continue;

                int figType = ResourceManager.getResourceType(figResId);
                if (figType == 4) continue;

                String resPath = ResourceManager.getResourcePath(figResId, ".bin");
                try {
                    figures[i] = new Figure(resPath);
                    int texResId = ResourceManager.getPixel(211, i, 1);
                    if (texResId == 14) {
                        figures[i].setTexture(textureA);
                    } else if (texResId == 15) {
                        figures[i].setTexture(textureB);
                    }
                } catch (IOException e) {
                    continue;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Creates the Scene and the static micro3d objects on the first call only. Later calls store
     * the new viewport, resize the Scene, re-center the projection (x 0 and width 240 give 120)
     * and reload frameData. Must precede applyLighting, render and every draw call.
     */
    public final void setViewport(int x, int y, int w, int h) {
        screenX = x;
        screenY = y;
        screenWidth = w;
        screenHeight = h;

        if (scene == null) {
            scene = new Scene();
        }
        scene.setViewport(w, h);

        if (renderer3D == null) {
            renderer3D = new Graphics3D();
            modelTrans = new AffineTrans();
            viewTrans = new AffineTrans();
            combinedTrans = new AffineTrans();
            camPos = new Vector3D();
            camTarget = new Vector3D();
            camUp = new Vector3D(0, 4096, 0);
            lightDirView = new Vector3D();
            light = new Light();
            light.setAmbientIntensity(1280);
            light.setParallelLightIntensity(4096);
            lightDir = new Vector3D();
            effect = new Effect3D();
            effect.setTransparency(true);
            effect.setLight(light);
            layout = new FigureLayout();
            layout.setAffineTrans(combinedTrans);
            layout.setPerspective(64, 32767, 576);
        }

        layout.setCenter(screenX + (w >> 1), screenY + (h >> 1));
        frameData = ResourceManager.getInts(210);
    }

    /**
     * Reads row `row` of resource 342 as ambient, intensity and three direction components, each
     * multiplied by 4. Ambient has 1024 added, so a stored 100 gives 1424. The normalized lightDir
     * is rotated into view space only by the next render call.
     */
    public final void applyLighting(int row) {
        int ambient = ResourceManager.getPixel(342, row, 0) << 2;
        int intensity = ResourceManager.getPixel(342, row, 1) << 2;
        lightDir.x = ResourceManager.getPixel(342, row, 2) << 2;
        lightDir.y = ResourceManager.getPixel(342, row, 3) << 2;
        lightDir.z = ResourceManager.getPixel(342, row, 4) << 2;
        lightDir.unit();
        light.setAmbientIntensity(1024 + ambient);
        light.setParallelLightIntensity(intensity);
        light.setDirection(lightDir);
    }

    /**
     * Starts a frame by building viewTrans from the Scene's eye and rotation and binding g. Draw
     * calls must follow it, and present must end the frame.
     */
    public final void render(Graphics g) {
        Vector3 eye = scene.getEye();
        Matrix3 rot = scene.getRotation();

        camPos.set(eye.x, eye.y, eye.z);
        // The camera's Z axis, scaled from 1024 to 4096, is given to lookAt as the look vector
        // beside the eye position.
        camTarget.set(rot.axisZ.x << 2, rot.axisZ.y << 2, rot.axisZ.z << 2);

        viewTrans.setIdentity();
        viewTrans.lookAt(camPos, camTarget, camUp);

        // Light direction rotated into view space
        int lx = lightDir.x;
        int ly = lightDir.y;
        int lz = lightDir.z;
        // Each component is a dot product with one row of the view rotation, shifted right 12 to
        // undo the 4096 scale of both factors.
        lightDirView.x = lx * viewTrans.m00 + ly * viewTrans.m01 + lz * viewTrans.m02 >> 12;
        lightDirView.y = lx * viewTrans.m10 + ly * viewTrans.m11 + lz * viewTrans.m12 >> 12;
        lightDirView.z = lx * viewTrans.m20 + ly * viewTrans.m21 + lz * viewTrans.m22 >> 12;
        light.setParallelLightDirection(lightDirView);

        renderer3D.bind(g);
    }

    public final void setLightingEnabled(boolean enabled) {
        effect.setLight(enabled ? light : null);
    }

    public final void setTransparent(boolean enabled) {
        effect.setTransparency(enabled);
    }

    /**
     * A non-negative column 3 names ints that hold a bounding sphere, with the center in 0 to 2
     * and the radius in 3. The figure is skipped when Scene reports it entirely outside the view.
     * A negative id draws without culling.
     */
    public final void drawFigure(int idx, Matrix3 rot, Vector3 translation) {
        int figResId = ResourceManager.getPixel(211, idx, 3);
        if (figResId >= 0) {
            int[] meshData = null;
            Vector3 center = new Vector3();
            meshData = ResourceManager.getInts(figResId);
            int radius = meshData[3];
            center.loadFrom(meshData, 0);
            if (scene.computeVisibility(center, radius, rot, translation) == -1) {
                return;
            }
        }

        // Each Matrix3 axis becomes one column of the rotation, and the translation is copied
        // unscaled into the last column, so combined = view × model.
        modelTrans.m00 = rot.axisX.x << 2;
        modelTrans.m01 = rot.axisY.x << 2;
        modelTrans.m02 = rot.axisZ.x << 2;
        modelTrans.m03 = translation.x;
        modelTrans.m10 = rot.axisX.y << 2;
        modelTrans.m11 = rot.axisY.y << 2;
        modelTrans.m12 = rot.axisZ.y << 2;
        modelTrans.m13 = translation.y;
        modelTrans.m20 = rot.axisX.z << 2;
        modelTrans.m21 = rot.axisY.z << 2;
        modelTrans.m22 = rot.axisZ.z << 2;
        modelTrans.m23 = translation.z;

        combinedTrans.set(viewTrans);
        combinedTrans.mul(modelTrans);
        layout.setAffineTrans(combinedTrans);

        Figure fig = figures[idx];
        if (fig != null) {
            renderer3D.renderFigure(fig, 0, 0, layout, effect);
        }
    }

    public final void drawPrimitives(int idx, Matrix3 rot, Vector3 translation) {
        int meshResId = ResourceManager.getPixel(211, idx, 2);
        int facesResId = ResourceManager.getPixel(211, idx, 4);
        int figTexId = ResourceManager.getPixel(211, idx, 1);
        int uvResId = ResourceManager.getPixel(211, idx, 5);

        Texture tex = null;
        if (figTexId == 14) {
            tex = textureA;
        } else if (figTexId == 15) {
            tex = textureB;
        }

        int[] meshData = ResourceManager.getInts(meshResId);
        int[] facesData = ResourceManager.getInts(facesResId);
        int[] uvData = ResourceManager.getInts(uvResId);

        // The mesh resource's width is the stride between vertices: with width 3, vertex index 5
        // reads meshData[15..17].
        int vertexCount = ResourceManager.getResourceWidth(meshResId);

        int faceIdx = 0;
        // facesData starts with the face count, and each face then gives its vertex count followed
        // by that many vertex indices.
        int faceCount = facesData[faceIdx++];
        int uvIdx = 0;

        int vOut = 0;
        int uvOut = 0;

        for (int f = 0; f < faceCount; f++) {
            int vertsInFace = facesData[faceIdx++];
            for (int v = 0; v < vertsInFace; v++) {
                int vIdx = facesData[faceIdx++] * vertexCount;
                vertexBuffer[vOut++] = meshData[vIdx + 0];
                vertexBuffer[vOut++] = meshData[vIdx + 1];
                vertexBuffer[vOut++] = meshData[vIdx + 2];
                // UV ints are consumed two per expanded vertex, in order, each shifted right 10.
                uvBuffer[uvOut++] = uvData[uvIdx++] >> 10;
                uvBuffer[uvOut++] = uvData[uvIdx++] >> 10;
            }
        }

        int[] cBuf = attrBuffer;
        int[] uvCBuf = attrBuffer;
        int attrMask = 50344032;

        modelTrans.m00 = rot.axisX.x << 2;
        modelTrans.m01 = rot.axisY.x << 2;
        modelTrans.m02 = rot.axisZ.x << 2;
        modelTrans.m03 = translation.x;
        modelTrans.m10 = rot.axisX.y << 2;
        modelTrans.m11 = rot.axisY.y << 2;
        modelTrans.m12 = rot.axisZ.y << 2;
        modelTrans.m13 = translation.y;
        modelTrans.m20 = rot.axisX.z << 2;
        modelTrans.m21 = rot.axisY.z << 2;
        modelTrans.m22 = rot.axisZ.z << 2;
        modelTrans.m23 = translation.z;

        combinedTrans.set(viewTrans);
        combinedTrans.mul(modelTrans);
        layout.setAffineTrans(combinedTrans);

        renderer3D.renderPrimitives(tex, 0, 0, layout, effect, attrMask, faceCount, vertexBuffer, cBuf, uvBuffer, uvCBuf);
    }

    // Renders a single textured point sprite at (x, y, z)
    public final void drawSprite(int spriteIdx, int size, int x, int y, int z) {
        // Entry spriteIdx fills frameData[4·spriteIdx .. +3]. An entry (14, 32, 64, 16) draws
        // textureA texels u 32 to 47 and v 64 to 79.
        int[] frame = frameData;
        int base = spriteIdx << 2;
        int texId = frame[base + 0];
        int u0 = frame[base + 1];
        int v0 = frame[base + 2];
        int endOffset = frame[base + 3] - 1;
        int u1 = u0 + endOffset;
        int v1 = v0 + endOffset;

        Texture tex = null;
        if (texId == 14) {
            tex = textureA;
        } else if (texId == 15) {
            tex = textureB;
        }

        quadBuffer[0] = size;
        quadBuffer[1] = size;
        quadBuffer[3] = u0;
        quadBuffer[4] = v0;
        quadBuffer[5] = u1;
        quadBuffer[6] = v1;
        quadBuffer[7] = 0;

        pointBuffer[0] = x;
        pointBuffer[1] = y;
        pointBuffer[2] = z;

        int[] cBuf = attrBuffer;
        int[] uvCBuf = attrBuffer;
        int attrMask = 0x5001000 | 0x40;

        // Only viewTrans is applied, so (x, y, z) are world coordinates, and any model transform
        // left by an earlier draw is replaced.
        layout.setAffineTrans(viewTrans);
        renderer3D.renderPrimitives(tex, 0, 0, layout, effect, attrMask, 1, pointBuffer, cBuf, quadBuffer, uvCBuf);
    }

    public final void flush() {
        renderer3D.flush();
    }

    public final void paintFrame(Graphics g) {
        present(g);
    }

    /**
     * Ends the frame that render started: pending micro3d draws are flushed before g is released.
     */
    public final void present(Graphics g) {
        renderer3D.flush();
        renderer3D.release(g);
    }
}
