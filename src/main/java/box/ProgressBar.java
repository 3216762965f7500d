/*
 * Draws an 8-pixel-high progress bar as the active scene, either as a stepped fill or as a sliding
 * marquee segment. The caller sets the step count and delay with setSteps, installs the bar on
 * ScrollPanel.screen with start, and then calls advance once per unit of work. Each advance blocks
 * until the public ready flag is true, widens the fill, clears ready and schedules a FlagTask
 * after the delay, so steps are paced by that delay. render draws the frame, the stripes and any
 * pending text, while update polls keys into SmsMenu.errorCode and slides the marquee.
 */
package box;

import java.util.Timer;

import app.game.GameScene;
import app.layout.ScrollPanel;
import javax.microedition.lcdui.Graphics;

public final class ProgressBar implements GameScene {

   /**
    * Drawable width inside the frame, e.g. width 100 with border 1 gives 100 - 2 - 2 = 96.
    */
   private int innerWidth;
   private int filledWidth;
   /**
    * Pixels added per advance, i.e. innerWidth divided by the step count with the remainder
    * dropped.
    */
   private int stepWidth;
   private int delay;
   private int step;
   private int steps;
   public int width;
   public int height;
   private int border;
   public int x;
   public int y;
   private int fillWidth;
   /**
    * Set when the fill changes or the scene is shown; filled mode redraws only while it is set.
    */
   private boolean dirty;
   private boolean keyEnabled;
   //Whether the progress bar renders as a simple filled bar; otherwise the animated marquee path is used.
   private boolean filled;
   /**
    * This class only ever sets ready to false, so advance moves on only after another writer sets
    * it to true.
    */
   public boolean ready;
   private Timer timer = new Timer();
   //Current horizontal marquee scroll offset for the animated bar.
   private int scrollOffset;
   private static String pendingText = "";
   /**
 * Vertical position of the next pending text line.
 */
private static int textY;

   public ProgressBar(int width, int left, int top, boolean keyEnabled, boolean filled, int fillWidth) {
	  //Enable input handling for keyboard navigation while this bar is active.
      this.keyEnabled = keyEnabled;
      this.width = width;
      this.height = 8;
      this.border = 1;
      // The inner height is 8 - 2 - 2 = 4, matching the four 1-pixel stripes drawn in render.
      this.innerWidth = this.width - (this.border << 1) - 2;
      this.filledWidth = 0;
      this.scrollOffset = 0;
      this.filled = filled;
      this.fillWidth = fillWidth;
   }

   public final void setSteps(int stepCount, int stepDelay) {
      this.delay = stepDelay;
      this.steps = stepCount;
      // With innerWidth 96 and 10 steps, stepWidth is 9, so ten advances reach only 90 until the
      // last step snaps the fill to 96.
      this.stepWidth = this.innerWidth / stepCount;
   }

   public final void advance() {
      while(!this.ready) {
         Thread.yield();
      }

      this.filledWidth += this.stepWidth;
      ++this.step;
      this.ready = false;
      this.dirty = true;
      this.timer.schedule(new FlagTask(this), this.delay);
      // On the final step the fill is forced to full width, and the second wait keeps the full bar
      // on screen for one more delay before returning.
      if(this.step == this.steps) {
         this.filledWidth = this.innerWidth;

         while(!this.ready) {
            Thread.yield();
         }
      }

   }

   public final void start() {
      // Makes this bar the scene that the screen renders and updates, with the fill reset to
      // empty.
      ScrollPanel.screen.scene = this;
      this.filledWidth = 0;
      this.step = 0;
      this.ready = false;
      this.dirty = true;
      this.timer.schedule(new FlagTask(this), this.delay);
   }

   public final void onStop() {
   }

   public final void onShow() {
      this.dirty = true;
   }

   public final void render(Graphics graphics) {
      if(pendingText != "") {
    	 //Draw the pending text and advance to the next line.
    	 AppController.Screen.font.drawString(graphics, 10, textY, pendingText);
         pendingText = "";
         textY += AppController.Screen.font.lineHeight;
      }

      if(this.filled) {
         if(this.dirty) {
            graphics.setColor(0);
            graphics.fillRect(this.x, this.y, this.width - 1, this.height - 1);
            graphics.setColor(6521011);
            graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
            // The clip limits the four full-width stripes to filledWidth, which draws the partial
            // fill.
            graphics.setClip(this.x + this.border + 1, this.y + this.border + 1, this.filledWidth, this.height - (this.border << 1) - 2);
            graphics.setColor(16179614);
            graphics.fillRect(this.x + this.border + 1, this.y + this.border + 1, this.width - (this.border << 1) - 2, 1);
            graphics.setColor(15249779);
            graphics.fillRect(this.x + this.border + 1, this.y + this.border + 1 + 1, this.width - (this.border << 1) - 2, 1);
            graphics.setColor(13075456);
            graphics.fillRect(this.x + this.border + 1, this.y + this.border + 1 + 2, this.width - (this.border << 1) - 2, 1);
            graphics.setColor(15249779);
            graphics.fillRect(this.x + this.border + 1, this.y + this.border + 1 + 3, this.width - (this.border << 1) - 2, 1);
            // Restores a clip of 176 by 220 from the origin, so later drawing is not confined to
            // the bar.
            graphics.setClip(0, 0, 176, 220);
            this.dirty = false;
         }
      } else { //Animated marquee bar: redraw the frame and the scrolling accent segment each frame.
         graphics.setColor(0);
         graphics.fillRect(this.x, this.y, this.width - 1, this.height - 1);
         graphics.setColor(6521011);
         graphics.drawRect(this.x, this.y, this.width - 1, this.height - 1);
         graphics.setClip(this.x + this.border + 1, this.y + this.border + 1, this.width - (this.border << 1) - 2, this.height - (this.border << 1) - 2);
         graphics.setColor(16179614);
         graphics.fillRect(this.x + this.border + 1 + this.scrollOffset, this.y + this.border + 1, this.fillWidth, 1);
         graphics.setColor(15249779);
         graphics.fillRect(this.x + this.border + 1 + this.scrollOffset, this.y + this.border + 1 + 1, this.fillWidth, 1);
         graphics.setColor(13075456);
         graphics.fillRect(this.x + this.border + 1 + this.scrollOffset, this.y + this.border + 1 + 2, this.fillWidth, 1);
         graphics.setColor(15249779);
         graphics.fillRect(this.x + this.border + 1 + this.scrollOffset, this.y + this.border + 1 + 3, this.fillWidth, 1);
         graphics.setClip(0, 0, 176, 220);
      }

      // Clears the screen's repaint request after every render, whether or not filled mode redrew
      // anything.
      AppController.Screen.needsRepaint = false;
   }

   public final void update() {
      int keyStates;
      // Key bits 4, 64 and 128 set error codes 1, 2 and 3, but only when keys are enabled; bits 64
      // and 128 also require that input is not locked.
      if(((keyStates = ScrollPanel.screen.getKeyStates()) & 4) != 0 && this.keyEnabled) {
         SmsMenu.errorCode = 1;
      }

      if((keyStates & 64) != 0 && this.keyEnabled && !AppController.Screen.inputLocked) {
         SmsMenu.errorCode = 2;
      }

      if((keyStates & 128) != 0 && this.keyEnabled && !AppController.Screen.inputLocked) {
         SmsMenu.errorCode = 3;
      }

      if(!this.filled) { //In animated mode, slide the marquee accent each tick and wrap it back to the start.
         this.scrollOffset += 5;
         if(this.scrollOffset > this.innerWidth) {
            // The segment restarts just left of the inner area so that it slides in, e.g.
            // innerWidth 96 and fillWidth 20 run up to 100 and then jump to -19.
            this.scrollOffset = -this.fillWidth + this.border;
         }
      }

   }
}
