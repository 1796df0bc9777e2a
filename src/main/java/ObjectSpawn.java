// A point of the level: a spawn point, a path node linked to the next ones (nextForward forward, nextBackward backward;
// mode = the way an actor walks it), or a marker that scripts find by id (ObjectLogic.findObjectById).
// Positions are in world units (pixels << 8). Links and ids are -1 when unset. An actor following a point as its
// path drops it once the point is no longer in the level (advance/isActive).
final class ObjectSpawn {
    int x;
    int y;
    int id = -1;
    int kind;
    int type;
    int mode;
    int nextForward = -1;
    int nextBackward = -1;
    int scriptId;
    int ownerId = -1;
    int actorId = -1;
    int value;
    int variant;
    int direction;
    int speed;
    int delay;
    int timeLeft;
    int extra;
    int flagsValue;
    int rangeA;
    int rangeB;
    /**
     * Starts true, so a new point is active until its first advance().
     */
    private boolean inLevel = true;

    ObjectSpawn() {
    }

    ObjectSpawn(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // An actor starts heading for this node: the wait at the node (Actor.steerTo counts it down on arrival)
    // begins again.
    final void start() {
        timeLeft = delay;
    }

    // Once a frame, for the actor that follows this point: is it still a point of the level? A script removes
    // a point from Actor.pending (ScriptRunner command 20); a point made on the way (id -1) stays.
    final void advance() {
        // A point counts as in the level only while looking up its id finds this same instance;
        // another object or none under that id drops it. A point with id below 0 is kept without a
        // lookup.
        inLevel = id < 0 || ObjectLogic.findObjectById(id) == this;
    }

    final boolean isActive() {
        return inLevel;
    }

    // A point of the level has no picture of its own: nothing to draw.
    final void render() {
    }
}
