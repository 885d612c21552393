/*
 * Coordinates transitions on scene roots. Each thread holds a weakly referenced map from a root to
 * the transitions running on it. The static list c holds roots whose transition is waiting for the
 * next draw. The nested listener waits for a root's pre-draw, records its transition in the map,
 * and registers a callback that drops the transition from the root's list. It then calls on the
 * transitions already running there. If the root detaches first, the listener unregisters itself,
 * calls on the running transitions and on its own, without starting anything.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class xf
{
    /**
     * Default transition instance, created once when the class loads.
     */
    public static SceneTransition a;
    public static ArrayList<ViewGroup> c;
    /**
     * Per-thread, weakly held cache of running transitions keyed by scene root; see a().
     */
    public static ThreadLocal<WeakReference<CompactArrayMap<ViewGroup, ArrayList<SceneTransition>>>> b;
    
    static {
        xf.a = new DefaultTransition();
        xf.b = new ThreadLocal<WeakReference<CompactArrayMap<ViewGroup, ArrayList<SceneTransition>>>>();
        xf.c = new ArrayList<ViewGroup>();
    }
    
    /**
     * Returns this thread's cached map if the weak reference still holds it; otherwise makes and
     * caches a new empty one. Because the reference is weak, garbage collection can drop the map
     * and any recorded transitions with it.
     */
    public static CompactArrayMap<ViewGroup, ArrayList<SceneTransition>> a() {
        final WeakReference<CompactArrayMap<ViewGroup, ArrayList<SceneTransition>>> weakReference = xf.b.get();
        if (weakReference != null) {
            final CompactArrayMap<ViewGroup, ArrayList<SceneTransition>> map = weakReference.get();
            if (map != null) {
                return map;
            }
        }
        final CompactArrayMap<ViewGroup, ArrayList<SceneTransition>> newMap = new CompactArrayMap<ViewGroup, ArrayList<SceneTransition>>();
        xf.b.set(new WeakReference<CompactArrayMap<ViewGroup, ArrayList<SceneTransition>>>(newMap));
        return newMap;
    }
    
    public static class a implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener
    {
        public SceneTransition b;
        public ViewGroup c;
        
        public a(final SceneTransition transition, final ViewGroup sceneRoot) {
            this.b = transition;
            this.c = sceneRoot;
        }
        
        @Override
        public boolean onPreDraw() {
            // Both listeners are removed first so this work runs once per registration.
            this.c.getViewTreeObserver().removeOnPreDrawListener(this);
            this.c.removeOnAttachStateChangeListener(this);
            // If the root is no longer pending, for example after detach removed it, nothing is
            // started; returning true lets the frame draw.
            if (!xf.c.remove(this.c)) {
                return true;
            }
            final CompactArrayMap<ViewGroup, ArrayList<SceneTransition>> runningTransitions = xf.a();
            ArrayList<SceneTransition> current = runningTransitions.get(this.c);
            ArrayList<SceneTransition> previous = null;
            if (current == null) {
                current = new ArrayList<SceneTransition>();
                runningTransitions.put(this.c, current);
            }
            else if (current.size() > 0) {
                // Copied before adding this transition, so the copy holds only the earlier ones
                // and is unaffected when the removal callback edits the live list.
                previous = new ArrayList<SceneTransition>(current);
            }
            current.add(this.b);
            this.b.a(new TransitionCallbacks() {
                @Override
                public void b(final SceneTransition transition) {
                    // Looks the list up again by root from the same map captured above, removing
                    // the transition when the callback fires.
                    runningTransitions.get(xf.a.this.c).remove(transition);
                }
            });
            this.b.a(this.c, false);
            if (previous != null) {
                final Iterator<SceneTransition> iterator = previous.iterator();
                while (iterator.hasNext()) {
                    // Each earlier transition is called with the root before this one is passed
                    // the root at the end of this method.
                    iterator.next().e(this.c);
                }
            }
            this.b.a(this.c);
            return true;
        }
        
        @Override
        public void onViewAttachedToWindow(final View view) {
        }
        
        @Override
        public void onViewDetachedFromWindow(final View view) {
            this.c.getViewTreeObserver().removeOnPreDrawListener(this);
            this.c.removeOnAttachStateChangeListener(this);
            xf.c.remove(this.c);
            // Reads the same per-thread map, so a detach on another thread would see a different
            // map.
            final ArrayList<SceneTransition> running = xf.a().get(this.c);
            if (running != null && running.size() > 0) {
                final Iterator<SceneTransition> iterator = running.iterator();
                while (iterator.hasNext()) {
                    iterator.next().e(this.c);
                }
            }
            // Called on every detach, even when no transitions were running on the root.
            this.b.a(true);
        }
    }
}
