/*
 * Animates bubbles that rise from the bottom edge of the view and drift sideways. The first onDraw
 * starts one background thread, which adds a new Bubble every 0–200 ms to a shared synchronized
 * list for as long as the view counts as visible. Each onDraw copies that list, moves every bubble
 * by its drift and speed, removes bubbles that reach an edge or the top, draws the rest, and calls
 * invalidate to schedule the next frame. setVisibility, attach and detach all set the visible
 * flag, which stops or restarts both the spawner and the redraw loop. When the spawner exits, it
 * clears animating and replaces the list, so the next draw starts fresh.
 */
package com.lorlebex.antiviruslite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lorlebex.antiviruslite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Rising bubble animation
 */
public class BubbleIconLayout extends View {
    /**
     * The spawner thread appends to this list and onDraw removes from it, so it is synchronized.
     */
    private List<Bubble> bubbles = Collections.synchronizedList(new ArrayList<Bubble>());
    /**
     * Cached from the latest onDraw. The spawner thread reads these to place new bubbles, and
     * onDraw sets them before the thread is first started.
     */
    private int width;
    private int height;
    /**
     * Read from the layout attributes in the constructors: 0 from bubbleIcon1, 1 from bubbleIcon3,
     * 2 from bubbleIcon2 and 3 from bubbleIcon0.
     */
    private Bitmap bubbleBitmap0;
    private Bitmap bubbleBitmap1;
    private Bitmap bubbleBitmap2;
    private Bitmap bubbleBitmap3;
    private Random random = new Random();
    /**
     * Ensures a single spawner thread. It is cleared only when that thread exits after visibility
     * turns off or the view is detached.
     */
    private boolean animating = false;
    /**
     * Shared by both loops: the spawner runs while it is true, and onDraw calls invalidate again
     * only while it is true.
     */
    private boolean visible = true;

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
        width = getWidth();//BubbleIconLayout width
        height = getHeight(); //BubbleIconLayout height

        // Checked and set on the UI thread inside onDraw. While a spawner is alive, later draws do
        // not start another.
        if (!animating) {
            animating = true;
            new Thread() {
                public void run() {
                    while (visible) {
                    	try {
                            // A pause of 0, 100 or 200 ms between new bubbles. An interrupt is
                            // only logged and the loop goes on.
                            Thread.sleep(random.nextInt(3) * 100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // add bubble
                        Bubble bubble = new Bubble();
                        // The type is 0, 1 or 2, and picks which bitmap case in onDraw moves and
                        // draws the bubble.
                        int type = random.nextInt(3);
                        float speed = random.nextFloat()*5;
                        // Speed ends up in [1, 5) pixels per frame. A draw such as 0.6 is redrawn
                        // until it reaches at least 1.
                        while (speed < 1) {
                            speed = random.nextFloat()*5;
                        }
                        
                        bubble.setType(type);
                        bubble.setSpeed(speed);
                        
                        // nextInt(3) yields 0, 1 or 2. For a width of 300 these give a start x of
                        // 300, 100 or 200.
                        switch (random.nextInt(3)) {
                        case 0:
                            bubble.setX(width);
                            break;
                        case 1:
                            bubble.setX(width/3);
                            break;
                        case 2:
                            bubble.setX(width/3*2);
                            break;
                        case 3:
                            bubble.setX(width);
                            break;
                            
                        }               
                        // Every bubble starts at the bottom edge and moves up as onDraw subtracts
                        // its speed.
                        bubble.setY(height);
                        float drift = random.nextFloat() - 0.5f;
                        // Drift ends up in [-0.5, 0.5) and is never zero. After multiplying by 5,
                        // it is a sideways step of under 2.5 pixels per frame.
                        while (drift == 0) {
                            drift = random.nextFloat() - 0.5f;
                        }
                        bubble.setDrift(drift*5);
                        bubbles.add(bubble);
                    }
                    // Clearing the flag lets the next onDraw start a new spawner. The list is
                    // replaced with an empty one, so bubbles from before the stop are not drawn
                    // again.
                    animating = false;
                    bubbles = Collections.synchronizedList(new ArrayList<Bubble>());
                };
            }.start();
        }

        // The loop walks a snapshot, so the spawner can append while it runs. Removals go to the
        // shared list, not the copy.
        List<Bubble> bubblesToDraw = new ArrayList<Bubble>(bubbles);
        for (Bubble bubble : bubblesToDraw) {            
        	switch (bubble.type) {
            case 0:
            	// Out of screen, should remove
                if (bubble.getX() - bubbleBitmap0.getWidth()/2 <= 0) {
                    bubbles.remove(bubble);
                    continue;
                } else if (bubble.getX() + bubbleBitmap0.getWidth()/2 >= width) {
                    bubbles.remove(bubble);
                    continue;
                }
                
                // The next x is clamped to half a bitmap from either edge. With width 300, a 40 px
                // bitmap, x 21 and drift -2, the value 19 is at most 20, so x becomes 20. The next
                // frame then finds 20 - 20 <= 0 and drops the bubble.
                if (bubble.getX() + bubble.getDrift() <= bubbleBitmap0.getWidth()/2) {
                    bubble.setX(bubbleBitmap0.getWidth()/2);
                } else if (bubble.getX() + bubble.getDrift() >= width - bubbleBitmap0.getWidth()/2) {
                    bubble.setX(width - bubbleBitmap0.getWidth()/2);
                } else
                    bubble.setX(bubble.getX() + bubble.getDrift());
                bubble.setY(bubble.getY() - bubble.getSpeed());
                // The bubble is removed once another step would reach y <= 0. It is still drawn
                // this frame at its new position.
                if (bubble.getY() - bubble.getSpeed() <= 0) {
                	bubbles.remove(bubble);
                }
                
                int indexB0 = bubbles.indexOf(bubble);
                if (indexB0 >= 0 && indexB0 < bubbles.size()) {
                	bubbles.set(indexB0, bubble);
                }
                canvas.drawBitmap(bubbleBitmap0, bubble.getX(), bubble.getY(), null);
                break;
                
            // Same steps as type 0, using bubbleBitmap1 for the edge tests and the drawing.
            case 1:
            	if (bubble.getX() - bubbleBitmap1.getWidth()/2 <= 0) {
                    bubbles.remove(bubble);
                    continue;
                } else if (bubble.getX() + bubbleBitmap1.getWidth()/2 >= width) {
                    bubbles.remove(bubble);
                    continue;
                }
                
                if (bubble.getX() + bubble.getDrift() <= bubbleBitmap1.getWidth()/2) {
                    bubble.setX(bubbleBitmap1.getWidth()/2);
                } else if (bubble.getX() + bubble.getDrift() >= width - bubbleBitmap1.getWidth()/2) {
                    bubble.setX(width - bubbleBitmap1.getWidth()/2);
                } else
                    bubble.setX(bubble.getX() + bubble.getDrift());
                bubble.setY(bubble.getY() - bubble.getSpeed());
                if (bubble.getY() - bubble.getSpeed() <= 0) {
                	bubbles.remove(bubble);
                }
                int indexB1 = bubbles.indexOf(bubble);
                if (indexB1 >= 0 && indexB1 < bubbles.size()) {
                	bubbles.set(indexB1, bubble);
                }
                canvas.drawBitmap(bubbleBitmap1, bubble.getX(), bubble.getY(), null);
                break;
            // Same steps as type 0, using bubbleBitmap2.
            case 2:
            	if (bubble.getX() - bubbleBitmap2.getWidth()/2 <= 0) {
                    bubbles.remove(bubble);
                    continue;
                } else if (bubble.getX() + bubbleBitmap2.getWidth()/2 >= width) {
                    bubbles.remove(bubble);
                    continue;
                }
                
                if (bubble.getX() + bubble.getDrift() <= bubbleBitmap2.getWidth()/2) {
                    bubble.setX(bubbleBitmap2.getWidth()/2);
                } else if (bubble.getX() + bubble.getDrift() >= width - bubbleBitmap2.getWidth()/2) {
                    bubble.setX(width - bubbleBitmap2.getWidth()/2);
                } else
                    bubble.setX(bubble.getX() + bubble.getDrift());
                bubble.setY(bubble.getY() - bubble.getSpeed());
                if (bubble.getY() - bubble.getSpeed() <= 0) {
                	bubbles.remove(bubble);
                }
                int indexB2 = bubbles.indexOf(bubble);
                if (indexB2 >= 0 && indexB2 < bubbles.size()) {
                	bubbles.set(indexB2, bubble);
                }
                canvas.drawBitmap(bubbleBitmap2, bubble.getX(), bubble.getY(), null);
                break;
            // Same steps as type 0, using bubbleBitmap3.
            case 3:
            	if (bubble.getX() - bubbleBitmap3.getWidth()/2 <= 0) {
                    bubbles.remove(bubble);
                    continue;
                } else if (bubble.getX() + bubbleBitmap3.getWidth()/2 >= width) {
                    bubbles.remove(bubble);
                    continue;
                }
                
                if (bubble.getX() + bubble.getDrift() <= bubbleBitmap3.getWidth()/2) {
                    bubble.setX(bubbleBitmap3.getWidth()/2);
                } else if (bubble.getX() + bubble.getDrift() >= width - bubbleBitmap3.getWidth()/2) {
                    bubble.setX(width - bubbleBitmap3.getWidth()/2);
                } else
                    bubble.setX(bubble.getX() + bubble.getDrift());
                bubble.setY(bubble.getY() - bubble.getSpeed());
                if (bubble.getY() - bubble.getSpeed() <= 0) {
                	bubbles.remove(bubble);
                }
                
                int indexB3 = bubbles.indexOf(bubble);
                if (indexB3 >= 0 && indexB3 < bubbles.size()) {
                	bubbles.set(indexB3, bubble);
                }
                canvas.drawBitmap(bubbleBitmap3, bubble.getX(), bubble.getY(), null);
                break;
            default:
                break;
            }          
        }

        // Calling invalidate from onDraw makes the next frame. Hiding or detaching stops it after
        // the current frame.
        if (visible) {
            invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        setIsVisible(visibility == View.VISIBLE);
        // The forced redraw lets onDraw start a spawner when the view becomes visible again. If
        // the old thread has not yet seen the flag turn false, that thread simply keeps running.
        invalidate();
    }

    /**
     * Detaching ends the spawner and the redraw loop as hiding does; attaching again restarts them
     * while the view is visible.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setIsVisible(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view reattached while it is set to VISIBLE gets its flag back, and its next draw
        // restarts both loops.
        setIsVisible(getVisibility() == View.VISIBLE);
    }

    private void setIsVisible(boolean isVisible) {
        visible = isVisible;
    }

    /**
     * Holds one bubble's position and motion. The spawner thread creates it, and onDraw on the UI
     * thread moves it in place. onDraw reads the type field directly.
     */
    private class Bubble {
    	private int type;
        private float speed;
        private float drift;
        private float x;
        private float y;
       
        public void setType(int type) {
            this.type = type;
        }
        
        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
        
        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }
        
        public float getDrift() {
            return drift;
        }

        public void setDrift(float drift) {
            this.drift = drift;
        }
    }

    public BubbleIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each of the four attributes has to hold a bitmap drawable. Another drawable type fails
        // the cast, and a missing one leaves a null that fails at getBitmap.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.BubbleIconLayout);

        BitmapDrawable icon0 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon1);
        BitmapDrawable icon1 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon3);
        BitmapDrawable icon2 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon2);
        BitmapDrawable icon3 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon0);
        bubbleBitmap0 = icon0.getBitmap();
        bubbleBitmap1 = icon1.getBitmap();
        bubbleBitmap2 = icon2.getBitmap();
        bubbleBitmap3 = icon3.getBitmap(); 
        a.recycle();
    }

    public BubbleIconLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed only to the superclass. The bubble attributes are read the same way
        // as in the two-argument constructor.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.BubbleIconLayout);

        BitmapDrawable icon0 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon1);
        BitmapDrawable icon1 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon3);
        BitmapDrawable icon2 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon2);
        BitmapDrawable icon3 = (BitmapDrawable) a.getDrawable(R.styleable.BubbleIconLayout_bubbleIcon0);
        bubbleBitmap0 = icon0.getBitmap();
        bubbleBitmap1 = icon1.getBitmap();
        bubbleBitmap2 = icon2.getBitmap();
        bubbleBitmap3 = icon3.getBitmap();
        a.recycle();
    }

    public BubbleIconLayout(Context context) {
        this(context, null);
    }

}
