package obvavik;

/**
 * Per-sprite record; next chains records into a list.
 */
final class SpriteData 
{
  	byte kind;
    byte alpha;
    byte flag;
    int value;
    
    int x;
    int y;
   
    
    int speed;

    short frame;

    byte mode;
    Sprite link;

    byte direction;
    int time;
    int state;
    SpriteData next;
   
    EffectData owner;
    short width;
    short height;

    byte layer;
    int score;

    int count;

}
