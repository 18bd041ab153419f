/*
 * Runs a fixed-rate game loop on its own thread and passes paint, key and tick events to
 * scenes[currentScene]. The passing methods are synchronized on the screen, so ticks from the loop
 * never overlap paints or keys from the UI thread. start launches the thread and shows the canvas,
 * and stop ends the loop and then the MIDlet. The game draws into a 176x208 area that layout can
 * center on a larger screen, with the margins filled in borderColor.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends FullCanvas implements Runnable {

   private int extraFrames;
   private int frameDelayMs;
   private static Random random;
   private int offsetX;
   private int offsetY;
   public boolean stopRequested;
   public boolean paused;
   public boolean needsResume;
   public static final Font FONT;
   private MIDlet midlet;
   public SpriteRenderer renderer;
   private int borderColor;
   private boolean centered;
   public Callback[] scenes;
   public byte currentScene;

   public GameScreen(MIDlet midlet, short imageCount, short soundCount) {
      this.frameDelayMs = 100;
      this.centered = true;
      this.midlet = midlet;
      this.renderer = new SpriteRenderer(imageCount);
      new SoundPlayer(soundCount);
   }

   public final void start() {
      (new Thread(this)).start();
      Display.getDisplay(this.midlet).setCurrent(this);
   }

   public abstract void setScene(byte scene);

   public final synchronized void pauseScene() {
      this.scenes[this.currentScene].onPause();
   }

   public final synchronized void resumeScene() {
      this.scenes[this.currentScene].onResume();
   }

   public final synchronized void paint(Graphics graphics) {
      graphics.setFont(FONT);
      this.renderer.setGraphics(graphics);
      this.renderer.translate(this.offsetX, this.offsetY);
      this.scenes[this.currentScene].onPaint(this.renderer);
      // Undoes the translation and clips to the whole canvas, so the margins outside the game area
      // can be filled.
      if(this.offsetY > 0 || this.offsetX > 0) {
         this.renderer.translate(-this.offsetX, -this.offsetY);
         this.renderer.setClipRect(0, 0, this.getWidth(), this.getHeight());
         this.renderer.setColor(this.borderColor);
      }

      if(this.offsetY > 0) {
         this.renderer.fillRect(0, 0, this.getWidth(), this.offsetY);
         // Example: a height of 220 gives offsetY 6. The top fill covers rows 0..5 and the bottom
         // fill starts at 214 with height 7, so an odd leftover row is also covered.
         this.renderer.fillRect(0, 208 + this.offsetY, this.getWidth(), this.offsetY + 1);
      }

      if(this.offsetX > 0) {
         this.renderer.fillRect(0, this.offsetY, this.offsetX, 208);
         this.renderer.fillRect(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
      }

   }

   public final synchronized void keyReleased(int keyCode) {
      this.scenes[this.currentScene].onKeyReleased(keyCode);
   }

   public final synchronized void keyPressed(int keyCode) {
      this.scenes[this.currentScene].onKeyPressed(keyCode);
   }

   public final synchronized void updateScene() {
      this.scenes[this.currentScene].onTick();
   }

   public final void run() {
      while(!this.stopRequested) {
         // With 100 ms and extraFrames 1, each pass runs two ticks and one repaint in 200 ms, so
         // the tick rate stays the same with half the repaints.
         int frameTime = this.frameDelayMs * (this.extraFrames + 1);
         long startTime = System.currentTimeMillis();
         if(!this.paused) {
            // Set by showNotify, so onResume runs on this thread under the screen lock.
            if(this.needsResume) {
               this.resumeScene();
               this.needsResume = false;
            }

            for(int step = 0; step <= this.extraFrames; ++step) {
               this.updateScene();
            }

            this.repaint();
            // Waits until paint has finished before the frame's time is measured.
            this.serviceRepaints();
            SoundPlayer.flashLights();
         }

         long elapsed = System.currentTimeMillis() - startTime;
         // Sleeps only the rest of the frame. A frame that overran leads straight into the next
         // one, with no catch-up.
         if(elapsed < frameTime) {
            try {
               Thread.sleep(frameTime - elapsed);
            } catch (Exception e) {
            }
         }
      }

      this.midlet.notifyDestroyed();
   }

   // returns a value from 0 to bound - 1
   public static final int randomInt(int bound) {
      if(random == null) {
         random = new Random(System.currentTimeMillis());
      }

      int value;
      // raw % (bound+1) is redrawn until it is not 0, which gives 1..bound, and the return
      // subtracts 1. Example: bound 3 keeps 1, 2 or 3 and returns 0..2.
      for(int raw = Math.abs(random.nextInt()); (value = raw % (bound + 1)) == 0; raw = Math.abs(random.nextInt())) {
      }

      return value - 1;
   }

   public final void stop() {
      this.stopRequested = true;
   }

   public final void hideNotify() {
      this.paused = true;
      this.pauseScene();
   }

   public final void showNotify() {
      // After a hide, resuming is left to the loop. Otherwise the offsets are worked out again for
      // the current size with the stored settings.
      if(this.paused) {
         this.paused = false;
         this.needsResume = true;
      } else {
         this.layout(this.centered, this.borderColor);
      }

   }

   public final void layout(boolean centered, int borderColor) {
      this.centered = centered;
      if(this.centered) {
         this.offsetX = (this.getWidth() - 176) / 2;
         this.offsetY = (this.getHeight() - 208) / 2;
         this.borderColor = borderColor;
      } else {
         // borderColor is kept when centering is off.
         this.offsetX = 0;
         this.offsetY = 0;
      }

   }

   static {
      FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

}
