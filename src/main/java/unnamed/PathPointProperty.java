/*
 * Turns a Path into a Float animation property. The value is the fraction of the path's length
 * travelled, and each set writes the point at that distance into a PointF property of the target
 * object. get returns the last fraction set, not a value read back from the object.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Property;

public class PathPointProperty<T> extends Property<T, Float> {

    public float fraction;

    public final float length;

    public final PathMeasure measure;

    public final Property<T, PointF> target;

    public final float[] position = new float[2];

    public final PointF point = new PointF();

    @Override
    public Float get(T object) {
        return fraction;
    }

    @Override
    public void set(T object, Float value) {

        fraction = value;
        // The fraction is scaled by the measured length. For a path 200 long, 0.25 gives the point
        // 50 along it. The tangent is not needed, so null is passed.
        measure.getPosTan(value * length, position, null /* tangent */);
        point.x = position[0];
        point.y = position[1];
        target.set(object, point);
    }

    public PathPointProperty(Property<T, PointF> target, Path path) {

        super(Float.class, target.getName());
        this.target = target;
        // forceClosed is false, so the length and positions follow the open path with no closing
        // segment.
        measure = new PathMeasure(path, false /* forceClosed */);
        length = measure.getLength();
    }
}
