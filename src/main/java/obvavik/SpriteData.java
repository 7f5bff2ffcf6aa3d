/*
 * Holds one sprite's state as plain fields: position, velocity, acceleration, four hit bytes,
 * timers, flags, animation, owner and the next record in a chain.
 */
package obvavik;

final class SpriteData 
{
  	byte damage;
    byte hitTop;
    byte trailLife;
    int velocityY;
    
    int markerX;
    int markerY;
   
    
    int linger;

    short flags;

    byte hitRight;
    Sprite anim;

    byte hitLeft;
    int time;
    int velocityX;
    SpriteData next;
   
    EffectData owner;
    short accelX;
    short accelY;

    byte hitBottom;
    int posX;

    int posY;

}
