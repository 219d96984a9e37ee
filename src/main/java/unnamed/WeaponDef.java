package unnamed;

/**
 * One of the player's six weapon slots (GameCanvas.loadWeapons, resource 67: 13 shorts per slot,
 * the tenth skipped). Rounds are held as charges (in the magazine) and count (in reserve).
 */
public final class WeaponDef {
   /** Slot and kind, 0..5: 0 base gun, 1..3 pickup guns (2 has the scope), 4 grenades, 5 item. */
   public short type;
   /** True when the scene picks a target for this weapon by itself. */
   public boolean autoAim;
   /** Reload time in ms (the player's cooldown after the magazine runs dry). */
   public short reloadTime;
   /** Damage of one hit, in health points (the player has 1000). */
   public short damage;
   /** Range in whole world units. */
   public short range;
   /** Time between two shots in ms while fire is held. */
   public short fireInterval;
   /** Chance to hit in percent, rolled on 0..99. */
   public short hitChance;
   /** -1 rewinds the firing animation on every shot; 0 lets it run on. */
   public short rewindOnShot;
   /** Magazine size; slot 5 may raise it when picked up beyond it (setMaxCharges). */
   public short capacity;
   /** Reserve rounds a refill gives; -1 for an endless reserve. */
   public short refillReserve;
   /** True for blast weapons (area damage, damage kind 4, the only kind tanks take). */
   public boolean blast;
   /** 0 carried from the start, 1 a pickup kept as second weapon, 2 a pickup dropped when empty. */
   public short carryMode;

   /** Rounds in the magazine. */
   public int charges;
   /** Rounds in reserve. */
   public int count;
   /** Endless reserve, from refillReserve -1. */
   public boolean infinite;

   /**
    * Snapshot taken by save() and put back by restore(); capacity is part of it, so restore() also
    * undoes a setMaxCharges made since.
    */
   private int savedCharges;
   private int savedCount;
   private short savedCapacity;

   /** Called once after loading: an empty slot until a refill or setCount fills it. */
   public final void init() {
      // A negative refillReserve marks the reserve as endless; count then stays 0 and is never
      // drawn from.
      this.infinite = this.refillReserve < 0;
      this.charges = 0;
      this.count = 0;
   }

   /** One shot or throw takes one round from the magazine. */
   public final void begin() {
      if (this.charges > 0) {
         --this.charges;
      }
   }

   /** The reload at the end of the cooldown: the magazine is topped up from the reserve. */
   public final void stop() {
      // Example: capacity 8, charges 3, count 2 gives need 5, capped to 2, leaving charges 5 and
      // count 0.
      int need = this.capacity - this.charges;
      if (this.infinite) {
         // An endless reserve fills the magazine without touching count.
         this.charges = this.capacity;
      } else if (need > 0) {
         if (need > this.count) {
            need = this.count;
         }
         this.charges += need;
         this.count -= need;
      }
   }

   /** Full magazine and full reserve. */
   public final void refill() {
      this.charges = this.capacity;
      // With an endless reserve count stays 0, so isAvailable must rely on the infinite flag.
      this.count = this.infinite ? 0 : this.refillReserve;
   }

   public final boolean isAvailable() {
      return this.infinite || this.charges > 0 || this.count > 0;
   }

   /** All rounds left (for grenades and the item: how many are carried). */
   public final int count() {
      return this.charges + this.count;
   }

   /** Sets the rounds carried, at most a magazine. */
   public final void setCount(int n) {
      // Only the magazine is set; the reserve in count is left as it was.
      this.charges = n > this.capacity ? this.capacity : n;
   }

   public final void setMaxCharges(int n) {
      // The magazine is left as is; the next stop() fills up to the new size.
      this.capacity = (short) n;
   }

   public final void save() {
      this.savedCharges = this.charges;
      this.savedCount = this.count;
      this.savedCapacity = this.capacity;
   }

   public final void restore() {
      this.charges = this.savedCharges;
      this.count = this.savedCount;
      this.capacity = this.savedCapacity;
   }
}
