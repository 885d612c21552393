package unnamed;

import android.animation.TypeEvaluator;

public class xg implements TypeEvaluator<PathNode[]>
{
    public PathNode[] a;
    
    @Override
    public PathNode[] evaluate(final float fraction, final PathNode[] startNodes, final PathNode[] endNodes) {
        if (!DialogUtils.a(startNodes, endNodes)) {
            throw new IllegalArgumentException("Can't interpolate between two incompatible pathData");
        }
        // The cached array a is reused and returned on every call, so an earlier result changes on
        // the next evaluate.
        if (!DialogUtils.a(this.a, startNodes)) {
            this.a = DialogUtils.a(startNodes);
        }
        for (int i = 0; i < startNodes.length; ++i) {
            this.a[i].a(startNodes[i], endNodes[i], fraction);
        }
        return this.a;
    }
}
