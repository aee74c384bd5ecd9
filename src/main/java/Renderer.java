/**
 * Draws one frame or animation of a Sprite, in one palette (image variant), through the current
 * GameCanvas.graphics and inside the caller's clip.
 */
public final class Renderer {
    public Sprite sprite;
    public byte palette;
    /** Step inside the current animation. */
    public int frame;
    /**
     * Width of the shown frame's region, or 0 without a sprite or for a frame out of range;
     * setFrame, measureFrame and each draw update it.
     */
    public int frameWidth;
    /** Set once a timed animation has played out; a finished renderer is not drawn. */
    public boolean finished;
    /** The image last drawn from; callers drop it to free memory. */
    public Object frameCache;
    public int animation;
    /**
     * Time in ms at which the current step began; advance moves it on by whole step delays, so
     * leftover time carries into the next step.
     */
    public long stepStart;
    /** After select(0), setFrame takes frame numbers and ignores the sheet's animations. */
    public boolean rawFrames;

    public final void select(int mode) {
        rawFrames = mode == 0;
    }

    // Starts animation n, or shows frame n when the sheet has no animation n.
    public final void setFrame(int n) {
        animation = n;
        frame = 0;
        finished = false;
        stepStart = System.currentTimeMillis();
        frameWidth = sprite == null ? 0 : sprite.width(currentFrame());
    }

    public final void measureFrame(int n) {
        frameWidth = sprite == null ? 0 : sprite.width(n);
    }

    public final int[] steps() {
        // Null means animation is taken as a plain frame number: in raw mode, without animations,
        // or past the last animation.
        if (rawFrames || sprite == null || sprite.animations == null || animation >= sprite.animations.length) {
            return null;
        }
        return sprite.animations[animation];
    }

    public final int currentFrame() {
        int[] steps = steps();
        // Steps hold frame and delay pairs, and frame is clamped to the last pair: with steps {4,
        // 100, 7, 0} and frame 5 it shows frame 7.
        return steps == null ? animation : steps[Math.min(frame, steps.length / 2 - 1) * 2];
    }

    // Moves through the animation by time; after the last timed step it is finished.
    public final void advance() {
        int[] steps = steps();
        long now = System.currentTimeMillis();
        // A delay of 0 holds its step for good, and one long gap can pass several steps: two steps
        // of 100 ms with 250 ms elapsed reach the last step and finish it.
        while (steps != null && !finished && steps[frame * 2 + 1] > 0 && now - stepStart >= steps[frame * 2 + 1]) {
            stepStart += steps[frame * 2 + 1];
            if (frame + 1 < steps.length / 2) {
                frame++;
            } else {
                finished = true;
            }
        }
    }

    public final void draw(int x, int y) {
        if (sprite == null) {
            return;
        }
        advance();
        if (!finished) {
            int n = currentFrame();
            frameWidth = sprite.width(n);
            frameCache = sprite.draw(n, palette, x, y);
        }
    }
}
