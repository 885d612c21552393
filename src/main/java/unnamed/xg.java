/*
 * Animator evaluator that morphs between two compatible path data arrays. It keeps one node array
 * in a and reuses it across frames. It copies the start nodes into it only when the cached nodes
 * can't morph into them, then interpolates every node in place. The same array is returned each
 * call, so each frame overwrites the last.
 */
package unnamed;

import android.animation.TypeEvaluator;

import androidx.core.graphics.PathParser;
import androidx.core.graphics.PathParser.PathDataNode;

public class xg implements TypeEvaluator<PathDataNode[]>
{
    public PathDataNode[] a;
    
    @Override
    public PathDataNode[] evaluate(final float fraction, final PathDataNode[] startNodes, final PathDataNode[] endNodes) {
        if (!PathParser.canMorph(startNodes, endNodes)) {
            // The start and end paths must match in node count and commands, or no frame can be
            // computed.
            throw new IllegalArgumentException("Can't interpolate between two incompatible pathData");
        }
        if (!PathParser.canMorph(this.a, startNodes)) {
            this.a = PathParser.deepCopyNodes(startNodes);
        }
        // Each cached node is overwritten with the blend of its start and end node at this
        // fraction.
        for (int i = 0; i < startNodes.length; ++i) {
            this.a[i].interpolatePathDataNode(startNodes[i], endNodes[i], fraction);
        }
        return this.a;
    }
}
