/**
 * Short-lived text labels that rise above an actor and are drawn centred inside a shaded box.
 * create returns null for null text and otherwise builds a label at the owner's position. tick
 * moves the label up and, once its age passes its lifetime, detaches it from the owner. recycle
 * queues the label into a 20-slot static pool, which renderAll draws and then empties, so a label
 * must be queued again before each renderAll call to stay visible.
 */
final class FloatingText {
	int x;
	int y;
	private int screenX;
	private Actor owner = null;
	private TextRenderer font = null;
	private int lifetime = 0;
	private int age = 0;
	private String text;
	private int color;
	private static int pooledCount = 0;
	private static FloatingText[] pool = new FloatingText[20];

	static FloatingText create(Actor owner, boolean flag, String text, int lifetime, int color) {
		if (text == null) { return null; }
		FloatingText floating = new FloatingText();
		floating.owner = owner;
		floating.font = Game.fonts[1];
		floating.text = text;
		floating.lifetime = lifetime;
		floating.x = owner.x;
		// Positions carry eight fractional bits, so the startOffset of -20480 puts the text 80
		// pixels above the owner.
		floating.y = owner.y + ScrollOffsets.startOffset;
		floating.color = color;
		return floating;
	}

	/**
	 * The font and flag arguments are not used; the call always passes color 0 to the other
	 * overload.
	 */
	static FloatingText create(Actor owner, TextRenderer font, boolean flag, String text, int lifetime) {
		return create(owner, true, text, lifetime, 0);
	}

	final void recycle() {
		if (pooledCount < 20) { pool[pooledCount++] = this; }
	}

	final void tick() {
		age++;
		if (age > lifetime) {
			age = lifetime;
			owner.popup = null;
			owner = null;
			return;
		}

		y += ScrollOffsets.floatRise;
	}

	public static void renderAll() {
		for (int i = 0; i < pooledCount; i++) {
			if (pool[i] != null) {
				FloatingText floating = pool[i];
				floating.screenX = (floating.x >> 8) - Anim.originX(2);
				int screenY = (floating.y >> 8) - Anim.originY(2);
				floating.font.setText(floating.text);
				int width = TextRenderer.getWidth();
				int height = TextRenderer.getHeight();
				if (floating.screenX - width / 2 < 0) { floating.screenX = width / 2; }
				if (floating.screenX + width / 2 > 320) { floating.screenX = 320 - width / 2; }
				width += 6;
				height += 4;
				Game.setColor(1711276032);
				Game.fillRect(Game.graphics, floating.screenX - width / 2, screenY - height / 2, width, height);
				int previousColor = floating.font.getStyle();
				floating.font.setStyle(floating.color);
				floating.font.drawText(Game.graphics, floating.text, floating.screenX, screenY, 3);
				floating.font.setStyle(previousColor);
			}
		}

		pooledCount = 0;
	}
}
