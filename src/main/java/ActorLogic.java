// Updates of the player's animation layers, as the game frame calls them when the player's animation must be
// refreshed: part 0 = the body sprite, 1 = the overlay, 2 = the auxiliary sprite.
final class ActorLogic {
    static void updateState(Hero hero, int part) {
        Animation anim;
        if (part == 0) {
            anim = hero.sprite;
        } else if (part == 1) {
            anim = hero.overlay;
        } else {
            anim = hero.auxSprite;
        }
        if (anim != null) {
            anim.update(MathUtil.deltaMs);
        }
    }
}
