/*
 * Searches the current call stack with StackWalker for frames that match a class name and method
 * name pair. hasFrame stops at the first match. findFrame maps each frame to the index of the
 * first matching pair in the two parallel arrays and returns an index obtained through findAny, or
 * -1 when no frame matches.
 */
package com.torrenex.agent.base;

public class StackWalkingInspector extends ReflectionAccessor {
    @Override
    public boolean hasFrame(String targetClass, String methodName) {
        var stackWalker = StackWalker.getInstance();

        return stackWalker.walk(frameStream -> {
            return frameStream.anyMatch(frame ->
                    frame.getClassName().equals(targetClass) &&
                            frame.getMethodName().equals(methodName));
        });
    }

    @Override
    public int findFrame(String[] targetClasses, String[] targets) {
        var stackWalker = StackWalker.getInstance();

        return stackWalker.walk(frames ->{
            return frames.mapToInt(frame -> {
                // The same index c reads both arrays, so targets must be at least as long as
                // targetClasses. Names are compared exactly against the frame's fully qualified
                // class name and its method name.
                for (int c = 0; c < targetClasses.length; c++) {
                    if (frame.getClassName().equals(targetClasses[c]) &&
                            frame.getMethodName().equals(targets[c])) {
                        return c;
                    }
                }

                return -1;
            }).filter(p -> p > -1).findAny();
        }
        ).orElse(-1);
    }
}
