/**
 * Builds a sprite record from a short array, reading slots 1, 2, 3, 5, 7, 8 and 9, and creates its
 * animation from the model that slot 5 indexes, using the amount and speed values.
 */
public final class SpriteRecord {
	public int kind;
	private int index;
	public int level;
	public int ticks;
	public int limit;
	public int amount;
	public int speed;
	public int range;
	public SpriteRecord linked;
	public Anim model;

	public SpriteRecord(short[] values) {
		kind = values[1];
		amount = values[2];
		speed = values[3];
		index = values[5];
		ticks = values[7];
		limit = values[8];
		range = values[9];
		model = new Anim(Game.models[index], amount, speed);
	}
}
