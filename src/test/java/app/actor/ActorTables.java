package app.actor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import app.game.GameCanvas;
import app.game.ScrollingText;

/**
 * Small database tables for actor tests, read by ScrollingText.loadText from the text-record
 * format and put in the loaders' caches, so the tests do not depend on the game's data pack.
 */
final class ActorTables {
    private ActorTables() {
    }

    static ScrollingText table(final String... lines) throws Exception {
        StringBuffer all = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.length);
        for (int i = 0; i < lines.length; i++) {
            out.writeByte(lines[i].length());
            all.append(lines[i]);
        }
        byte[] utf = all.toString().getBytes("UTF-8");
        out.writeInt(utf.length);
        out.write(utf);
        ScrollingText text = new ScrollingText();
        text.loadText(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return text;
    }

    static void put(final Class<?> loader, final String field, final String... lines) throws Exception {
        Field f = loader.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, table(lines));
    }

    /** The rows the actor tests use (same field layout as the game's database records). */
    static void load() throws Exception {
        // GameCanvas seeds its random source only when the canvas is built.
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(1));
        // T13 player: 1 idle, 3 fall, 4 double jump, 5 air dash, 8 guard, 17 hurt, 18 death, 29, 31/32 shots.
        put(AnimationLoader.class, "animTable", "1|1|0|2|1|0|1", "1|3|0|3|1|0|1", "1|4|0|5|1|0|1",
                "1|5|0|2|1|0|1", "1|8|0|8|0|0|1", "1|17|0|4|0|0|1", "1|18|0|4|0|0|1", "1|26|0|20|0|0|1",
                "1|29|0|5|0|1|1", "1|31|0|4|0|0|1", "1|32|0|4|0|0|1", "1|43|0|10|0|0|1");
        // T2 bullets: 1 player shot, 31 boss bullet, 99 landed boss bullet.
        put(BulletFactory.class, "bulletTable", "1|0|1|1|1|12|0|10|20|4|8|8|8", "31|0|1|1|1|4|-16|0|0|4|8|8|8",
                "32|0|1|1|1|4|-16|0|0|4|8|8|8", "33|0|1|1|1|4|-16|0|0|4|8|8|8", "34|0|1|1|1|4|-16|0|0|4|8|8|8",
                "35|0|1|1|1|4|-16|0|0|4|8|8|8", "99|0|2|0|1|0|0|0|0|4|8|8|8");
        // T3 effects: 2 spark.
        put(FrameFactory.class, "frameTable", "2|0|2|0|0|1");
        // T6 / T7 mob kind 4: 2 health, speed 2, no attack, body 24x30, two coins, drop origin 5/15.
        put(MobLoader.class, "animTable", "4|2|0|2|1|0|1", "4|3|0|2|0|0|1", "4|4|0|3|0|0|1");
        put(MobLoader.class, "statsTable", "4|2|2|0|0|0|0|12|30|24|30|18|2|5|15");
        // T8 drops: coin 18.
        put(DropLoader.class, "dropTable", "18|0|1|1|0|1|4|8|8|8");
        // T0 / T1 boss type 1: idle, death, attack 13 (delay 0, 8 frames); 5 health, attack 2.
        put(BossLoader.class, "animTable", "1|1|0|2|1|0|40|1|0|0|0|0", "1|4|0|3|0|0|0|1|0|0|0|0",
                "1|13|0|8|0|0|0|1|0|0|0|0");
        put(BossLoader.class, "statsTable", "1|5|2|0|0|24|60|48|60|18|3|0|0");
        // T12 summons: 1.
        put(SummonLoader.class, "animTable", "1|1|0|2|1|0|1");
        // T4 / T5 pickups: crate 7 (non-repeating, 3 frames), platform 15.
        put(ItemLoader.class, "itemTable", "7|0|0|3|0|0|1", "15|0|0|1|1|0|1");
        put(ItemLoader.class, "pickupTable", "7|10|20|10|20|20|20", "15|0|0|0|0|40|10");
    }

    /** Drops the test tables, so later users of the loaders read the game's database again. */
    static void clear() throws Exception {
        String[][] caches = {{"AnimationLoader", "animTable"}, {"BulletFactory", "bulletTable"}, {"FrameFactory", "frameTable"},
                {"MobLoader", "animTable"}, {"MobLoader", "statsTable"}, {"DropLoader", "dropTable"},
                {"BossLoader", "animTable"}, {"BossLoader", "statsTable"}, {"SummonLoader", "animTable"},
                {"ItemLoader", "itemTable"}, {"ItemLoader", "pickupTable"}};
        for (int i = 0; i < caches.length; i++) {
            Field f = Class.forName("app.actor." + caches[i][0]).getDeclaredField(caches[i][1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** One drawn tick: what Animation.draw does before it paints. */
    static void tick(final Actor sprite) {
        sprite.getAnimation().advance();
    }
}
