package app.actor;

import app.data.StoryData;
import app.game.ScrollingText;

public final class BulletFactory {
    private static ScrollingText bulletTable;

    /**
     * The kind is set before the lookup. Returns null when no record matches, so callers must
     * check.
     */
    public static Bullet createBullet(int kind) {
        if (bulletTable == null) {
            bulletTable = StoryData.getRecordTable(2);
        }

        Bullet bullet = new Bullet();
        bullet.setKind(kind);
        String record;
        String[] records;
        if ((records = StoryData.filterRecords(bulletTable, new int[]{0}, new String[]{String.valueOf(kind)})) != null && records.length >= 1) {
            record = records[0];
            // Record layout: 1 and 2 are frames, 3 is the constructor flag, 4 the sprite, 5 to 8
            // the speeds and shifts. The box comes from 11 and 12, then 9 and 10. Unlike the
            // frame table, no frame delay is read.
            Animation animation = new Animation(StoryData.parseIntField(record, 3) > 0);
            animation.addFrames(StoryData.parseIntField(record, 1), StoryData.parseIntField(record, 2));
            animation.setSpriteId(StoryData.parseIntField(record, 4));
            bullet.setAnimation(animation);
            bullet.setSpeed(StoryData.parseIntField(record, 5));
            bullet.setLift(StoryData.parseIntField(record, 6));
            bullet.setShiftX(StoryData.parseIntField(record, 7));
            bullet.setShiftY(StoryData.parseIntField(record, 8));
            bullet.setBox(StoryData.parseIntField(record, 11), StoryData.parseIntField(record, 12), StoryData.parseIntField(record, 9), StoryData.parseIntField(record, 10));
            return bullet;
        }
        return null;
    }

    /**
     * Reloads an existing bullet with the same layout as createBullet; the two must stay in sync.
     * With no match the kind still changes, but the animation and speeds keep their old values.
     */
    public static void transform(Bullet bullet, int kind) {
        if (bulletTable == null) {
            bulletTable = StoryData.getRecordTable(2);
        }

        bullet.setKind(kind);
        String record;
        String[] records;
        if ((records = StoryData.filterRecords(bulletTable, new int[]{0}, new String[]{String.valueOf(kind)})) != null && records.length >= 1) {
            record = records[0];
            Animation animation = new Animation(StoryData.parseIntField(record, 3) > 0);
            animation.addFrames(StoryData.parseIntField(record, 1), StoryData.parseIntField(record, 2));
            animation.setSpriteId(StoryData.parseIntField(record, 4));
            bullet.setAnimation(animation);
            bullet.setSpeed(StoryData.parseIntField(record, 5));
            bullet.setLift(StoryData.parseIntField(record, 6));
            bullet.setShiftX(StoryData.parseIntField(record, 7));
            bullet.setShiftY(StoryData.parseIntField(record, 8));
            bullet.setBox(StoryData.parseIntField(record, 11), StoryData.parseIntField(record, 12), StoryData.parseIntField(record, 9), StoryData.parseIntField(record, 10));
        }

    }
}
