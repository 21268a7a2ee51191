/*
 * Detection engine for textured rectangle targets backed by the native library loaded in the
 * static block. Each Target wraps a native instance built from an image. addTarget and
 * removeTarget keep a Java list, a map from native core id to Target and the native registration
 * in step, so createResult can turn a result's rect class back into its Target. The nested
 * Adjuster builds filtered results from a fresh MeanFilter and keeps each result's target.
 */
package jp.torrerix.ar;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Quad2;
import jp.torrerix.util.LibraryLoader;

@SuppressLint("UseSparseArrays")
public class TexturedRectEngine extends RectEngine<TexturedRectEngine.Result> {
    static {
        // Loaded on class initialization so the native methods here are bound before first use.
        LibraryLoader.loadLibrary("torrerix");
    }
    
    private List<Target> targets = new ArrayList<Target>();
    
    /**
     * Keyed by each target's native core id; createResult looks up rect classes here, so a class
     * with no registered target yields a null target.
     */
    private Map<Integer, Target> coreIdToTargetMap = new HashMap<Integer, Target>();
    
    public TexturedRectEngine(CameraProperty cameraProperty) {
        super(cameraProperty);
    }
    
    public static class Target {
        /**
         * Keeps own instance of the core native class.
         */
        private long pointer;
        
        public Target(Image image) {
            // The image's size, channel count and bytes go to the native create; pointer is read
            // later by addTarget and removeTarget.
            create(image.getWidth(), image.getHeight(), image.getFormat().getNumberOfChannels(), image.getBytes());
        }
        
        private native void create(int width, int height, int numberOfChannels, byte rgba[]);
        public native double getMatchingThreshold();
        public native void setMatchingThreshold(double threshold);
        public native boolean isMultiDetectionAllowed();
        public native void setMultiDetectionAllowed(boolean allowed);
        private native int getCoreId();
    }
    
    public List<Target> getTargets() {
        return targets;
    }
    
    public void addTarget(Target target) {
        // Order is Java list, id map, then native registration; adding the same target twice puts
        // it in the list twice.
        targets.add(target);
        coreIdToTargetMap.put(target.getCoreId(), target);
        addTarget(target.pointer);
    }
    
    private native void addTarget(long targetPointer);
    
    public boolean removeTarget(Target target) {
        // Native removal comes first, then the map and the list; true is returned even when the
        // target was not registered.
        removeTarget(target.pointer);
        coreIdToTargetMap.remove(target.getCoreId());
        targets.remove(target);
        return true;
    }
    
    private native void removeTarget(long targetPointer);
    
    @Override
    protected ClassificationResult classifyRect(Image image, Quad2 rectInImage) {
        // Throws an Error whenever invoked.
        throw new Error("Never called.");
    }
    
    @Override
    protected Result createResult(Integer trackingId, Matrix4x4 transformation, CameraProperty cameraProperty, Quad2 rawRectInImage, int rectClass) {
        // rectClass is treated as a native core id and mapped to its registered Target.
        return new Result(trackingId, transformation, cameraProperty, rawRectInImage, coreIdToTargetMap.get(rectClass));
    }
    
    public static class Adjuster extends jp.torrerix.ar.Engine.Adjuster<Integer, TexturedRectEngine.Result> {
        public Adjuster(FilterFactory filterFactory) {
            super(filterFactory);
        }
        
        public static TexturedRectEngine.Adjuster createDefaultAdjuster() {
            return new TexturedRectEngine.Adjuster(new FilterFactory() {
                @Override
                public Filter createFilter() {
                    // Each call to createFilter returns a new MeanFilter instance.
                    return new MeanFilter();
                }
            });
        }
        
        @Override
        protected TexturedRectEngine.Result createAdjustedResult(TexturedRectEngine.Result result, Filter.Result filterResult) {
            // Copies every field of the original result except the transformation, which comes
            // from the filter, so the target survives adjustment.
            return new TexturedRectEngine.Result(result.getTrackingId(), filterResult.getTransformation(), result.getCameraProperty(), result.getRawRectInImage(), result.getTarget());
        }
    }
    
    public static class Result extends RectEngine.Result {
        private Target target;
        
        public Result(Integer trackingId, Matrix4x4 transformation, CameraProperty cameraProperty, Quad2 rawRectInImage, Target target) {
            super(trackingId, transformation, cameraProperty, rawRectInImage);
            this.target = target;
        }
        
        public Target getTarget() {
            return target;
        }
    }
}
