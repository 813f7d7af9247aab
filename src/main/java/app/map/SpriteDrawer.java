/*
 * Draws one pickup actor from a shared actor array onto a Graphics context, choosing a drawing
 * style by the pickup's kind. The caller passes an image store id, a frame, the actor's index and
 * a camera offset that is subtracted from the actor's world position. Kinds 9, 34 and 36 read the
 * pickup's stun timer and write back the next value, so each call advances that pickup's animation
 * by one step. Kind 37 only reads the timer. Any kind not listed in the switch draws nothing.
 */
package app.map;

import app.actor.Pickup;
import app.data.ResourceLoader;
import app.screen.MenuScreen;

import app.resource.ImageResource;
import app.draw.ImageDrawer;

import app.actor.Actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteDrawer {
    
    /**
     * Actor table indexed by spriteIndex. The field holds the array handed to the constructor, so
     * changes to its elements later on are seen by drawObject.
     */
    private Actor[] sprites;
    
    /**
     * Only a Pickup at a valid spriteIndex is drawn; anything else is ignored. frame is the image
     * in store imageId. x and y are subtracted from the pickup's position.
     */
    public void drawObject(Graphics g, int imageId, int frame, int spriteIndex, int x, int y) {
        if(sprites == null)
            return ; 
        if(spriteIndex < 0 || spriteIndex >= sprites.length)
            return;
        if(sprites[spriteIndex] == null)
            return;
        if(sprites[spriteIndex] instanceof Pickup == false)
            return;
        Pickup pickup = (Pickup)sprites[spriteIndex];
        ImageResource store = null;
        // The kind picks the style. An unlisted kind falls out of the switch and leaves the screen
        // untouched.
        switch(pickup.getKind()){
            case 9:{
                store = ResourceLoader.getStore(imageId);
                if(store == null)
                    break;
                // The image is read from store.image right after getImage selects the frame. The
                // same field is reused for image 25 below, so the two draws must stay in this
                // order.
                store.getImage( frame);
                // The vertical offset from getBounceOffset is added to both the frame and the
                // ring, so the two move together.
                int yOffset = MenuScreen.getBounceOffset(pickup.getStunTimer());
                g.drawImage(store.image, pickup.getX() - x, pickup.getY() + yOffset - y, Graphics.TOP | Graphics.LEFT);
                //再画圆圈效果
                store.getImage( 25);
                g.drawImage(store.image, pickup.getX() - x + 47, pickup.getY() + yOffset - y +6, Graphics.TOP | Graphics.LEFT);
                // The timer wraps from 9 back to 0, so the bounce offset repeats every ten draws.
                pickup.setStunTimer((pickup.getStunTimer() + 1) % 10 );
            } break;
            case 32:
            case 35:{
                //只画固定的图像
                store = ResourceLoader.getStore(imageId);
                if(store != null)
                    store.getImage( frame);
                if(store != null && store.image != null){
                    g.drawImage( store.image,  pickup.getX()  - x,  pickup.getY() - y, Graphics.TOP | Graphics.LEFT);
                }
            } break;                
            case 33:{
                store = ResourceLoader.getStore(imageId);
                if(store != null){
                    // This style has no animation: the three-argument getImage always gets 50 as
                    // its last argument.
                    store.getImage(frame, (byte) -1, 50);
                }
                if(store != null && store.image != null){
                    g.drawImage( store.image,  pickup.getX()  - x,  pickup.getY() - y, Graphics.TOP | Graphics.LEFT);
                }
            } break;
            case 34:{
                store = ResourceLoader.getStore(imageId);
                if(store != null){
                    int pos;
                    //作从大到小再从小到大处理达到呼吸效果
                    pos=pickup.getStunTimer() < 20?pickup.getStunTimer()*5:(40-pickup.getStunTimer())*5;                            
                    store.getImage(frame, (byte) -1,pos);
                    // Advancing modulo 40 keeps the timer in 0..39, the range the formula above
                    // assumes.
                    pickup.setStunTimer((pickup.getStunTimer() + 1) % 40);     
                }
                if(store != null && store.image != null){
                    g.drawImage( store.image,  pickup.getX()  - x,  pickup.getY() - y, Graphics.TOP | Graphics.LEFT);
                }
            } break;
            case 36:{
                store = ResourceLoader.getStore(imageId);
                if(store != null){
                    int pos;
                    // Same triangle wave, but with period 2*value and a peak of 80. With value 10,
                    // timer 5 gives 40, 10 gives 80 and 15 gives 40. A value of 0 throws
                    // ArithmeticException here and in the modulo below.
                    pos=pickup.getStunTimer() < pickup.getValue()?pickup.getStunTimer()*80/pickup.getValue():(2*pickup.getValue()-pickup.getStunTimer())*80/pickup.getValue();     
                    store.getImage(frame, (byte) -1,pos);
                    pickup.setStunTimer((pickup.getStunTimer() + 1) % (2*pickup.getValue()));     
                }
                if(store != null && store.image != null){
                    g.drawImage( store.image,  pickup.getX()  - x,  pickup.getY() - y, Graphics.TOP | Graphics.LEFT);
                }
            } break;
            case 37:{
                int px=pickup.getX()-x;
                int py=pickup.getY()-y;
                int way=pickup.getValue();
                int count = pickup.getStunTimer();
                int delx=0,dely=0;
                // Odd way values pick image 17 of store 5 and even ones image 16.
                Image img=ResourceLoader.getStore(5).getImage(16+way%2);
                Image img1=null;
                int width=0,height=0;
                img1=ResourceLoader.getStore(5).getImage( 15);
                // Image 15 is a strip of nine equal frames, and frame way-1 is cut out below. So
                // way 1 starts at x 0 and way 9 at x 8*width.
                width=img1.getWidth()/9;
                height=img1.getHeight();
                int ml=0;
                // This case only reads the stun timer. When it equals 3, both images shift by one
                // pixel; at any other value they sit at rest.
                if(count == 3){
                    ml=1;
                }
                else{
                    ml=0;
                }
                delx=ml;
                dely=ml;
                // Ways 1 to 4 and 6 anchor at the bottom edge, with py moved down by the image
                // size. Ways 7 to 9 anchor at the top, at py. Way 5 and any value outside 1..9
                // match no case and draw nothing.
                switch(way){
                    case 1:{
                        px+=img.getWidth()>>1;
                        py+=img.getHeight();
                        ImageDrawer.drawTransformed(img,px-delx, py-dely,  Graphics.HCENTER | Graphics.BOTTOM, 2);
                        MenuScreen.drawRegion(g, img1, px-4-delx, py-11-dely, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.BOTTOM);
                    } break;
                    case 2:{
                        px+=img.getWidth()>>1;
                        py+=img.getHeight();
                        g.drawImage(img,px, py-dely, Graphics.HCENTER | Graphics.BOTTOM);
                        MenuScreen.drawRegion(g, img1, px, py-15-dely, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.BOTTOM);
                    }  break;
                    case 3:{
                        px+=img.getWidth()>>1;
                        py+=img.getHeight();
                        g.drawImage(img,px+delx, py-dely, Graphics.HCENTER | Graphics.BOTTOM);
                        MenuScreen.drawRegion(g, img1, px+2+delx, py-11-dely, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.BOTTOM);
                    } break;
                    case 4:{
                        // For ways 4 and 6, width and height swap roles in the position: half the
                        // height centres the image horizontally and the full width sets the bottom
                        // edge.
                        px+=img.getHeight()>>1;
                        py+=img.getWidth();
                        ImageDrawer.drawTransformed(img,px-delx, py, Graphics.HCENTER | Graphics.BOTTOM, 6);
                        MenuScreen.drawRegion(g, img1, px-4-delx, py-7, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.BOTTOM);
                    } break;
                    case 6:{
                        px+=img.getHeight()>>1;
                        py+=img.getWidth();
                        ImageDrawer.drawTransformed(img,px+delx, py, Graphics.HCENTER | Graphics.BOTTOM, 5);
                        MenuScreen.drawRegion(g, img1, px+7+delx, py-7, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.BOTTOM);                        
                    } break;
                    case 7:{
                        px+=img.getWidth()>>1;
                        ImageDrawer.drawTransformed(img,px-delx, py+dely, Graphics.HCENTER | Graphics.TOP, 3);
                        MenuScreen.drawRegion(g, img1, px-3-delx, py+10+dely, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.TOP);
                    } break;
                    case 8:{
                        px+=img.getWidth()>>1;
                        ImageDrawer.drawTransformed(img,px, py+dely, Graphics.HCENTER | Graphics.TOP, 3);
                        MenuScreen.drawRegion(g, img1, px, py+15+dely, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.TOP);
                    } break;
                    case 9:{
                        px+=img.getWidth()>>1;
                        ImageDrawer.drawTransformed(img,px+delx, py+dely, Graphics.HCENTER | Graphics.TOP, 1);
                        MenuScreen.drawRegion(g, img1, px+2+delx, py+11+dely, (way-1)*width, 0, width, height, Graphics.HCENTER | Graphics.TOP);
                    } break;
                }                    
            } break;         
        }
    }
    
    /**
      * 构造器
      */
     public SpriteDrawer(Actor[] sprites) {
         // Only the reference is kept. A null array makes every drawObject call return at once.
         this.sprites = sprites;
    }
}
