/**
 * Holds one game entity's position, size, frame, health, speed and two scratch values, timer and
 * counter, which start at zero; an actor counts as alive only while health is above zero.
 */
final class Actor {
   int type;
   
   int x;
   
   int y;
   
   int width;
   
   int health;
   
   int speed;
   
   int height;
   
   int timer;
   
   int counter;
   
   int frame;

   Actor( int type, int x, int y, int width, int frame, int health, int speed, int height )
   {
      this.type = type;
      this.x = x;
      this.y = y;
      this.width = width;
      this.health = health;
      this.speed = speed;
      this.height = height;
      timer = 0;
      counter = 0;
      this.frame = frame;
   }

   final boolean isAlive()
   {
      return health > 0;
   }

}
