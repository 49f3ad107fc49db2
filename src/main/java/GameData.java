/**
 * Constant tables shared by the screens and the battle.
 */
public interface GameData {

    /**
     * Shown on the loading screen between town and battle.
     */
    String[] tips = {
        "小提示：按住５键可以连续攻击。",
        "小提示：１、３键发动装备好的必杀技，会消耗内力。",
        "小提示：敌人倒下后按５键可以拾取掉落的金币和道具。",
        "小提示：０键打开背包，可以使用回复道具。"
    };

    /**
     * Hit reactions by type: 0 flinch, 1 to 3 knockdowns, 4 delayed, 5 the same as 2. Each row is
     * {horizontal speed, height, depth, horizontal accel, height accel, depth accel}.
     */
    byte[][] actionParams = {
        { 2, 0, 0, 0, 0, 0 },
        { 4, 9, 0, -1, -3, 0 },
        { 6, 12, 0, -1, -3, 0 },
        { 10, 15, 0, -1, -3, 0 },
        { 2, 0, 0, 0, 0, 0 },
        { 6, 12, 0, -1, -3, 0 }
    };

    /**
     * Guard chance in percent by team; team 0 never guards.
     */
    byte[] chanceBase = { 0, 20, 30, 40 };

    /**
     * Status duration in frames (100 ms), by status bit position 0 to 7.
     */
    short[] statusDurations = { 95, 30, 100, 100, 100, 150, 150, 100 };

    /**
     * The message shown when a status starts, by status bit position 0 to 7.
     */
    String[] statusNames = { "中毒", "眩晕", "减速", "慌乱", "封技", "热血", "灵敏", "护体" };

    /**
     * Bag items by id: their names and what using one does, {0 health, 1 stamina, 2 status bit;
     * amount}.
     */
    String[] itemNames = { "金创药", "大还丹", "回气丹", "护体丹", "热血丹", "灵敏丹" };
    short[][] itemEffects = { { 0, 50 }, { 0, 150 }, { 1, 30 }, { 2, 128 }, { 2, 32 }, { 2, 64 } };

    /**
     * Skills by move group: their names and the stamina (内力) each costs; group 0 is the combo.
     */
    String[] skillNames = { "", "旋风斩", "", "", "", "", "", "乱舞" };
    byte[] skillCosts = { 0, 10, 0, 0, 0, 0, 0, 20 };

    /**
     * The battle's fighters {kind, x, depth}: kinds 1 and 2 are enemies, 3 the boss.
     */
    short[][] stageEnemies = { { 1, 220, 220 }, { 1, 300, 280 }, { 2, 420, 240 }, { 1, 520, 270 }, { 2, 580, 220 }, { 3, 680, 250 } };
}
