/*
 * Runs a turn-based tactics game on a 176 x 208 canvas. A background thread repaints about every
 * 80 ms, and each paint both draws and advances the game by dispatching on screenState, then on
 * subState and the battle phase fields. Key handlers only store one normalised code in pressedKey;
 * drawing code reads it and writes 8888 back once the key is used. Battle data sits in fixed
 * 50-row short tables (units, move, target and enemy marks, effects) whose column 0 is a live
 * flag, plus three byte grids per map read from run-length encoded resources. Screen positions are
 * derived from map cells and the camera, and chapter and stage persist in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Frame logic runs inside paint, reached through repaintNow on the loop thread, so every state
 * change below happens once per frame; keyPressed and keyReleased only write pressedKey.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	public Random rng = new Random();

	/**
	 * Added to the y of labels and bars along the bottom edge; the constructor sets it to -4 when
	 * fullScreen is on, otherwise it stays 0.
	 */
	byte bottomOffset = 0;

	/**
	 * Fixed at 176 x 208 by the constructor and shared statically; layout code mixes these with
	 * literal positions such as 138 and 186 that assume this size.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public static int viewTilesX;

	public static int viewTilesY;

	public static int loadStep;

	public static int frameCounter;

	/**
	 * Characters per row in drawDialog, used both when skipping pages already read and when
	 * drawing, so the two counts agree.
	 */
	public static int textWrapWidth = 10;

	int[] unitCounts = new int[5];

	int statusFlag = 0;

	/**
	 * Glyph strips for drawSmallText: fontImage starts at character code 45 with 8-px cells,
	 * numberImage at '0' with 6-px cells. Both are loaded by loadBattleImages and cleared by
	 * unloadBattleImages.
	 */
	public static Image fontImage;

	public static Image numberImage;

	public Font font = Font.getFont(0, 0, 0);

	/**
	 * The frame loop in run continues while this is set; the main menu's exit item clears it, and
	 * run then calls destroyApp.
	 */
	public static boolean running;

	/**
	 * Loop counters kept as fields and reused by recolorPngPixels, loadMap, markMoveRange,
	 * markTargets, drawPauseMenu and drawPlayerTurn; none of these calls another of them from
	 * inside such a loop, and new code must keep it that way.
	 */
	int loopIdx;
	int innerIdx;
	int scratchA;
	int wallCount;
	int tick;
	/**
	 * Number of the battle map loaded by loadMap; it is set to chapterIndex when a chapter begins
	 * and saved with it.
	 */
	short stage;

	/**
	 * Pixel offset of the view into the map; screen positions of units and marks subtract it, and
	 * scrollCamera keeps them in step when it changes.
	 */
	short cameraX = 0;
	short cameraY = 0;
	int tilesPerRow;
	/**
	 * Map size in cells as read from the resource header, each 0 to 255.
	 */
	short mapWidth = 0;
	short mapHeight = 0;
	/**
	 * All three grids are indexed [column][row]. Terrain picks a tileset cell, and 0 draws nothing
	 * and gets no move mark; collision 0 is walkable; object is -1 for none or an objectImages
	 * index, and also picks terrainNames as value + 1.
	 */
	byte[][] terrainMap = null;
	byte[][] collisionMap = null;
	byte[][] objectMap = null;

	/**
	 * Reused for whatever sheet the current screen needs: splash logos, the menu sheet, the
	 * scene's menu marker or the battle's inventory background; each loader overwrites it and the
	 * unload methods clear it.
	 */
	Image logoImage;
	Image titleImage;
	Image sceneImage;
	Image tileset;
	Image extraImage;
	Image bloodBarImage;
	Image weaponImage;
	Image cursorImage;
	Image attackCursorImage;
	Image selectCursorImage;
	Image spareImage;
	Image[] explodeImages = new Image[5];
	Image[] unitBackImages = new Image[20];
	Image[] unitImages = new Image[20];
	Image[] objectImages = new Image[10];
	Image listImage;

	/**
	 * Holds the time the first logo stops showing: the constructor sets it 3 s ahead, and the
	 * second logo shows until 3 s after that.
	 */
	long splashStartTime;

	/**
	 * Top-level state read by drawState: 0 splash, 1 main menu, 2 scene and battle, 4 game over, 5
	 * level intro, 6 victory; 3 draws nothing.
	 */
	int screenState = 0;
	/**
	 * The meaning depends on screenState. returnState holds the subState to go back to, and
	 * skillReturnPhase the battle phase that the tactic menu goes back to.
	 */
	int subState = 0;
	int returnState = 0;
	/**
	 * Holds one normalised key code, or 8888 when no key is pending; there is no queue, so a newer
	 * press replaces one not yet handled.
	 */
	int pressedKey = 0;

	/**
	 * Values that keyPressed writes into pressedKey after mapping directions, digit keys and the
	 * codes 20, 21 and 22 with either sign; KEY_FIVE is the '5' key's code 53.
	 */
	public static final byte KEY_UP = -1;
	public static final byte KEY_DOWN = -2;
	public static final byte KEY_LEFT = -3;
	public static final byte KEY_RIGHT = -4;
	public static final byte KEY_CANCEL = -6;
	public static final byte KEY_FIRE = -7;
	public static final byte KEY_SELECT = -5;

	public static final byte KEY_FIVE = 53;

	/**
	 * Stays false in the code shown; when true the soft-key labels swap sides and the pause menu
	 * swaps the roles of fire and cancel.
	 */
	boolean fullScreen = false;

	/**
	 * Pixels moved per moveCursor or scrollCamera step; moveCursor sets it from its stepSize
	 * argument.
	 */
	byte moveStep = 0;
	/**
	 * 20 is Graphics.TOP | Graphics.LEFT (16 + 4) and 36 is Graphics.BOTTOM | Graphics.LEFT (32 +
	 * 4).
	 */
	public static final byte ANCHOR_TOP_LEFT = 20;
	public static final byte ANCHOR_BOTTOM_LEFT = 36;

	static final byte PHASE_IDLE = 0;
	static final byte PHASE_MOVE = 1;
	static final byte PHASE_ATTACK = 2;
	static final byte PHASE_TACTIC = 3;
	static final byte PHASE_ITEM = 4;
	static final byte PHASE_CANCEL = 6;
	static final byte PHASE_SELECT = 5;

	String rankingTitle = "\n                排行榜";

	/**
	 * Paged ten lines at a time by drawTextPage from the main menu and from the pause menu;
	 * drawTextPage compares the string by reference to decide whether to show the page-turn label.
	 */
	String introText = "[\u6e38\u620f\u7b80\u4ecb]\n\u79e6\u7edf\u4e00\u516d\u56fd\u7684\u6218\u4e89\uff0c\u662f\n\u6218\u56fd\u672b\u671f\u6700\u540e\u4e00\u573a\u8bf8\u4faf\n\u517c\u5e76\u6218\u4e89\uff0c\u4e5f\u662f\u4e2d\u56fd\u5386\n\u53f2\u4e0a\u6700\u65e9\u7684\u4e00\u573a\u5c01\u5efa\u7edf\n\u4e00\u6218\u4e89\u3002\u4ece\u516c\u5143\u524d230\n\u5e74\u5230\u516c\u5143\u524d221\u5e74\uff0c\u79e6\n\u56fd\u7528\u4e8610\u5e74\u7684\u65f6\u95f4\uff0c\u76f8\n\u7ee7\u706d\u6389\u4e86 \u5317\u65b9\u7684\u71d5\u3001\n\u8d75\uff0c\u4e2d\u539f\u7684\u97e9\u3001\u9b4f\uff0c\u4e1c\n\u65b9\u7684\u9f50\u548c\u5357\u65b9\u7684\u695a\u516d\u4e2a\n\u56fd\u5bb6\uff0c\u7ed3\u675f\u4e86\u6625\u79cb\u4ee5\u6765\n\u957f\u8fbe500\u4f59\u5e74\u7684\u8bf8\u4faf\u5272\n\u636e\u7eb7\u4e89\u7684\u6218\u4e71\u5c40\u9762\uff0c\u5efa\n\u7acb\u4e86\u4e2d\u56fd\u5386\u53f2\u4e0a\u7b2c\u4e00\u4e2a\n\u4e2d\u592e\u96c6\u6743\u7edf\u4e00\u56fd\u5bb6\u3002\n[\u64cd\u4f5c\u8bf4\u660e]\n\u65b9\u5411\u6309\u952e/\n\u6570\u5b57\u952e2/4/6/8\uff1a\n\u5355\u4f4d\u9009\u62e9/\n\u63a7\u5236\u83dc\u5355\u9009\u9879\n\u5de6\u8f6f\u5065\uff1a\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u5065\uff1a\n\u8fd4\u56de/\u5355\u4f4d\u5c5e\u6027\n\u6570\u5b57\u952e5\uff1a\u786e\u5b9a\n";

	/**
	 * Shown through drawTextPage from main menu item 4; the same reference check as for introText
	 * gives it the page-turn label.
	 */
	String aboutText = "\n[\u5173\u4e8e]\n\u8fd0\u8425\u5546\uff1a\n\u793a\u4f8b\u6e38\u620f\n\u5de5\u4f5c\u5ba4\u53d1\u884c\n\u7f51\u5740\uff1a\nwww.publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n01000000000\nEmail\uff1a\nservice@publisher.example";

	/**
	 * The highlighted index plus 1 becomes the main menu subState: 1 new game, 2 continue, 3 help,
	 * 4 about, 5 exit. Its length is the cursor's wrap modulus.
	 */
	String[] menuItems = { "新的征途", "继续游戏", "游戏帮助", "关于游戏", "退出游戏" };
	long lastTick = 0;
	int pendingCount = 0;
	int recentScore = 0;
	/**
	 * lastFrameTime and sleepMs pace the loop in run.
	 */
	long lastFrameTime;
	long sleepMs = 0;

	/**
	 * Page shown by drawTextPage; fire resets it to 0 so the next text opens on its first page.
	 */
	int textPage = 0;

	/**
	 * Set by drawSmallText on each call to 6 or 8 according to strType; charSpacing adds extra
	 * pixels between glyphs.
	 */
	int charWidth = 8;
	int charSpacing = 0;

	public boolean soundOn = true;

	/**
	 * Created by loadMusic; playMusic and stopMusic catch every exception, including the one
	 * raised while no player has been loaded.
	 */
	public Player musicPlayer;

	/**
	 * Main menu index 0 to 4; subMenuCursor plays the same role in the pause menu and is reset to
	 * 0 when cancel opens that menu.
	 */
	byte menuCursor = 0;
	byte animTick = 0;
	byte subMenuCursor = 0;

	String[] pauseMenuItems = { "返回游戏", "保存退出", "游戏帮助" };

	/**
	 * Height of the black band drawStoryIntro paints; it grows 8 px per frame and the text appears
	 * once it passes the screen height, after 27 frames from 0.
	 */
	int fadeY = 0;

	/**
	 * One text per chapter, shown by drawStoryIntro after a battle is won, indexed by
	 * chapterIndex.
	 */
	String[] storyTexts = {
			"\u516c\u5143\u524d238\u5e74\uff0c22\u5c81\u7684\u79e6\u738b\u5b34\u653f\u63a5\u638c\u79e6\u56fd\u5927\u6743\u3002\u5728\u54b8\u9633\u5bab\u4e2d\u4e3e\u884c\u4e86\u52a0\u5195\u5178\u793c\u3002\u5b34\u653f\u572813\u5c81\u7ee7\u627f\u738b\u4f4d\uff0c\u7531\u4e8e\u5e74\u9f84\u592a\u5c0f\uff0c\u56fd\u5bb6\u4e00\u76f4\u63a7\u5236\u5728\u592a\u540e\u624b\u91cc\u3002\u52a0\u5195\u5178\u793c\u8c61\u5f81\u7740\u6743\u529b\u7684\u4ea4\u63a5\uff0c\u4ece\u6b64\uff0c\u79e6\u56fd\u547d\u8fd0\u5c31\u638c\u63e1\u5728\u4e86\u8fd9\u4e2a\u5e74\u8f7b\u4eba\u7684\u624b\u91cc",
			"\u9634\u8c0b\u5e76\u6ca1\u6709\u5f97\u901e\uff0c\u53db\u4e71\u4ee5\u5931\u8d25\u800c\u544a\u7ec8\uff0c\u5aea\u6bd0\u88ab\u5904\u4ee5\u6781\u5211\u3002\u53f8\u9a6c\u8fc1\u8bb0\u8f7d\uff1a\u8fd9\u6b21\u6b66\u88c5\u53cd\u53db\u4ec5\u4ec5\u65a9\u9996\u4e86\u51e0\u767e\u4eba\u3002\u56fe\u8c0b\u9020\u53cd\u7684\u5aea\u6bd0\u6ca1\u6709\u53d6\u5f97\u519b\u961f\u7684\u652f\u6301\uff0c\u53c2\u52a0\u53db\u4e71\u7684\u53ea\u662f\u51e0\u5343\u4e2a\u4eb2\u4fe1\u800c\u5df2\uff0c\u4ed6\u4eec\u5f88\u5feb\u5c31\u88ab\u4e00\u7f51\u6253\u5c3d",
			"\u516c\u5143\u524d230\u5e74\uff0c\u79e6\u5185\u53f2\u6ed5\u7387\u519b\u5317\u4e0a\uff0c\u653b\u5360\u97e9\u56fd\u90fd\u57ce\u9633\u7fdf\uff0c\u4fd8\u864f\u97e9\u738b\u5b89\uff0c\u97e9\u56fd\u706d\u4ea1\u3002\u4f46\u97e9\u56fd\u8d35\u65cf\u7684\u53cd\u6297\u5e76\u6ca1\u6709\u505c\u6b62\uff0c\u524d226\u5e74\u66fe\u53d1\u52a8\u53db\u4e71\uff0c\u4e0d\u4e45\u88ab\u9547\u538b\u4e0b\u53bb\uff0c\u8fd9\u624d\u5f7b\u5e95\u89e3\u51b3\u4e86\u97e9\u7684\u95ee\u9898",
			"\u516c\u5143\u524d228\u5e74\uff0c\u738b\u7fe6\u5411\u8d75\u56fd\u53d1\u8d77\u603b\u653b\uff0c\u79e6\u519b\u5f88\u5feb\u653b\u5360\u4e86\u90af\u90f8\uff0c\u4fd8\u864f\u8d75\u738b\u8fc1\uff0c\u8d75\u56fd\u706d\u4ea1\u3002\u8d75\u4ea1\u540e\uff0c\u516c\u5b50\u5609\u9003\u5f80\u4ee3\u90e1\uff0c\u81ea\u5c01\u4e3a\u738b\uff0c\u7ee7\u7eed\u6297 \u79e6\uff0c\u516c\u5143\u524d222\u5e74\u5175\u8d25\u88ab\u706d\u3002",
			"\u516c\u5143\u524d226\u5e74\u653b\u4e0b\u71d5\u90fd\u84df\uff0c\u71d5\u738b\u559c\u4e0e\u592a\u5b50\u4e39\u9003\u5f80\u8fbd\u4e1c\u90e1\u3002\u81f3\u79e6\u738b\u653f\u4e8c\u5341\u4e94\u5e74\uff08\u516c\u5143\u524d222\u5e74\uff09\uff0c\u79e6\u519b\u653b\u6253\u8fbd\u4e1c\uff0c\u4fd8\u71d5\u738b\u559c\uff0c\u71d5\u4ea1\u3002",
			"\u4e09\u6708\u540e\u57ce\u574f\uff0c\u9b4f\u738b\u5047\u8bf7\u964d\uff0c\u9b4f\u4ea1\u3002\u9b4f\u56fd\u88ab\u706d\u540e\uff0c\u79e6\u56fd\u628a\u4e0b\u4e00\u4e2a\u76ee\u6807\u6307\u5411\u695a\u56fd\uff0c\u4f46\u56e0\u695a\u56fd\u5730\u57df\u5e7f\u9614\uff0c\u5b9e\u529b\u4e0d\u5f31\uff0c\u6545\u8d39\u4e86\u4e00\u756a\u5468\u6298\u3002",
			"\u5927\u5c06\u9879\u71d5\u6218\u6b7b\uff0c\u695a\u519b\u5927\u8d25\uff0c\u79e6\u519b\u4fd8\u864f\u695a\u738b\u8d1f\u520d\uff0c\u653b\u5360\u695a\u90fd\u90e2\uff0c\u695a\u56fd\u706d\u4ea1\u3002\u800c\u540e\uff0c\u79e6\u519b\u53c8\u5411\u6c5f\u5357\u5e7f\u5927\u695a\u5730\u53ca\u964d\u670d\u4e8e\u695a\u7684\u8d8a\u5730\u8fdb\u653b\u3002\u81f3\u6b64\uff0c\u695a\u56fd\u5168\u90e8\u8986\u706d\u3002",
			"\u516c\u5143\u524d221\u5e74\uff0c\u79e6\u519b\u4ece\u5317\u9762\u76f4\u63d2\u9f50\u56fd\u90fd\u57ce\u4e34\u6dc4\uff08\u4eca\u5c71\u4e1c\u6dc4\u535a\u5e02\uff09\u3002\u5728\u79e6\u56fd\u5927\u5175\u538b\u5883\u7684\u5f62\u52bf\u4e0b\uff0c\u9f50\u738b\u5efa\u4e0d\u6218\u800c\u964d\uff0c\u9f50\u56fd\u706d\u4ea1\u3002\u81f3\u6b64\u5929\u4e0b\u7edf\u4e00" };

	/**
	 * Count held per item slot; only slots 0 to 2 have names and effects in drawInventory. Counts
	 * are cleared at a new or continued game and added to when most stages start.
	 */
	short[] itemCounts = new short[20];
	int itemCursor = 0;

	/**
	 * Per item slot: [0] name and [1] description, as drawn by drawInventory.
	 */
	String[][] itemNames = { { "止血草", "恢复少量体力" }, { "云南白药", "恢复一定量体力", "" },
			{ "回魂丹", "恢复全部体力", "" } };

	/**
	 * Names by unit type, read as [type][0] by drawUnitInfo.
	 */
	String[][] unitNames = { { "赢政" }, { "阿房女" }, { "术士" }, { "弓箭手" },
			{ "步兵" }, { "" } };
	/**
	 * Victory conditions per chapter, shown as a text page from the end-turn menu.
	 */
	String[] winTexts = {
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活",
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活",
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活",
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活",
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活",
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活",
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活",
			"\n[胜利条件]\n\n  消灭全部敌人\n  秦王存活" };

	/**
	 * Must be 0 for the prologue to end, either by fire or by scrolling out; nothing shown sets
	 * it.
	 */
	byte skipFlag = 0;
	/**
	 * Top y of the scrolling prologue text; it drops by one each frame and the battle is built
	 * when it reaches 0, so the first prologue lasts 170 frames, about 14 s at 80 ms per frame,
	 * and later ones start from 176.
	 */
	short prologueY = 170;

	/**
	 * Prologue per chapter for drawLevelIntro, indexed by chapterIndex.
	 */
	String[] prologueTexts = {
			"\u79e6\u592a\u5b50\u56de\u56fd\u7ee7\u627f\u592a\u5b50\u4e4b\u4f4d\uff0c\u9996\u6218\u53c2\u4e0e\u4e86\u8ffd\u7f34\u5308\u5974\u6b8b\u4f59\u90e8\u961f\u6218\u4e89\uff0c\u6b64\u4ed7\u4e3a\u79e6\u592a\u5b50\u653f\u5728\u79e6\u56fd\u5efa\u7acb\u5a01\u671b\u6253\u4e0b\u4e86\u575a\u5b9e\u7684\u57fa\u7840\uff0c\u4e5f\u4e3a\u5c06\u6765\u7edf\u4e00\u5929\u4e0b\u626b\u9664\u4e86\u8fb9\u754c\u5916\u5fe7",
			"\u516c\u5143\u524d238\u5e74\uff0c22\u5c81\u7684\u79e6\u738b\u5b34\u653f\u5f00\u59cb\u63a5\u638c\u79e6\u56fd\u7684\u5927\u6743\uff0c\u800c\u5728\u7687\u5bab\u5916\uff0c\u4e00\u573a\u84c4\u8c0b\u5df2\u4e45\u7684\u53db\u4e71\u5374\u4e58\u673a\u5f00\u59cb\u4e86\u3002\u5aea\u6bd0\u4eba\u9a6c\u51c6\u5907\u51b2\u8fdb\u54b8\u9633\u5bab\uff0c\u94e4\u800c\u8d70\u9669\uff0c\u593a\u53d6\u6743\u529b",
			"\u516c\u5143\u524d236\u5e74\uff0c\u79e6\u738b\u653f\u4e58\u8d75\u653b\u71d5\u56fd\u5185\u7a7a\u865a\u4e4b\u9645\uff0c\u5206\u5175\u4e24\u8def\u5927\u4e3e\u653b\u8d75\uff0c\u7ecf\u8fc7\u6570\u5e74\u8fde\u7eed\u653b\u8d75\uff0c\u6781\u5927\u5730\u524a\u5f31\u8d75\u56fd\u5b9e\u529b\uff0c\u4f46\u4e00\u65f6\u65e0\u529b\u706d\u4ea1\u8d75\u56fd\u3002\u4e8e\u662f\u79e6\u56fd\u8f6c\u653b\u97e9\u56fd",
			"\u516c\u5143\u524d229\u5e74\uff0c\u79e6\u5927\u4e3e\u653b\u8d75\uff0c\u540d\u5c06\u738b\u7fe6\u7387\u519b\u7531\u4e0a\u515a\u51fa\u4e95\u9649\uff0c\u7aef\u548c\u7531\u6cb3\u5185\u8fdb\u653b\u8d75\u90fd\u90af\u90f8\u3002\u674e\u7267\u53d7\u4eba\u8bec\u544a\u88ab\u8d75\u738b\u8c0b\u5bb3\uff0c\u674e\u7267\u4e00\u6b7b\uff0c\u79e6\u519b\u5982\u5165\u65e0\u4eba\u4e4b\u5883",
			"\u706d\u8d75\u4ee5\u540e\uff0c\u79e6\u5175\u4e34\u6613\u6c34\uff0c\u5a01\u80c1\u71d5\u56fd\u3002\u516c\u5143\u524d227\u5e74\uff0c\u71d5\u4e39\u6d3e\u52c7\u58eb\u8346\u8f72\u53bb\u523a\u6740\u79e6\u738b\uff0c\u4ee5\u633d\u6551\u71d5\u56fd\u3002\u523a\u6740\u672a\u9042\u3002\u79e6\u738b\u5927\u6012\uff0c\u589e\u5175\u5411\u71d5\u56fd\u5927\u4e3e\u8fdb\u653b",
			"\u5730\u5904\u4e2d\u539f\u7684\u9b4f\u56fd\u5728\u79e6\u7684\u6253\u51fb\u4e0b\uff0c\u65e9\u5df2\u5944\u5944\u4e00\u606f\uff0c\u5b64\u7acb\u65e0\u63f4\u3002\u516c\u5143\u524d225\u5e74\uff0c\u79e6\u56fd\u5927\u5c06\u738b\u8d32\u7387\u5175\u5305\u56f4\u9b4f\u56fd\u90fd\u5927\u6881\uff0c\u6398\u5f00\u9ec4\u6cb3\u5824\uff0c\u6c34\u6df9\u5927\u6881",
			"\u516c\u5143\u524d223\u5e74\uff0c\u79e6\u738b\u503e\u5168\u56fd\u5175\u529b\uff0c\u5927\u4e3e\u4f10\u695a\u3002\u695a\u56fd\u4ee5\u5168\u90e8\u5175\u529b\u62d2\u79e6",
			"\u9f50\u76f8\u56fd\u540e\u80dc\u957f\u671f\u53d7\u8d3f\u4e8e\u79e6\uff0c\u957f\u671f\u4e0d\u5907\u6218\u3002\u9f50\u738b\u5efa\u660f\u5eb8\u542c\u4fe1\u76f8\u56fd\u3002\u516c\u5143\u524d222\u5e74\uff0c\u79e6\u5c06\u738b\u8d32\u7387\u519b\u76f4\u903c\u9f50\u56fd\u3002\u9f50\u738b\u5efa\u614c\u5fd9\u5728\u897f\u7ebf\u96c6\u7ed3\u519b\u961f\uff0c\u51c6\u5907\u62b5\u6297",
			"" };

	/**
	 * Type of the scene figure under the cursor, set by drawSceneFigures; 0 opens the sortie bar,
	 * any other value picks the battleDialogs row.
	 */
	short selectedUnitType = 0;

	short[] levelProgress = new short[10];

	// indexed by the type of the map figure next to the cursor, then by chapter
	String[][] battleDialogs = {
			{ "", "", "" },
			{
					"\u6b64\u6b21\u662f\u8ffd\u7f34\u9003\u4ea1\u7684\u5308\u5974\u6b8b\u4f59\u90e8\u961f\uff0c\u6211\u4eec\u5e94\u8be5\u4e00\u9f13\u4f5c\u6c14\u5b8c\u6210\u6218\u6597",
					"\u592a\u5b50\uff0c\u5aea\u6bd0\u7b49\u4eba\u5e26\u7740\u81ea\u5df1\u7684\u4eba\u9a6c\uff0c\u51b2\u8fdb\u54b8\u9633\u5bab\u3002\u6211\u770b\u4ed6\u4eec\u662f\u60f3\u94e4\u800c\u8d70\u9669\uff0c\u593a\u53d6\u6743\u529b\u3002",
					"\u4e3b\u516c\uff0c\u97e9\u56fd\u867d\u5c0f\uff0c\u4f46\u97e9\u4eba\u9f50\u5fc3\uff0c\u4e0d\u53ef\u8f7b\u89c6\u4e4b\u3002",
					"\u4e3b\u516c\uff0c\u5982\u4eca\u674e\u7267\u5df2\u6b7b\uff0c\u8d75\u56fd\u8870\u8d25\uff0c\u6b63\u662f\u653b\u514b\u8d75\u56fd\u597d\u65f6\u673a\u3002",
					"\u71d5\u592a\u5b50\u4e39\u7adf\u6562\u6d3e\u523a\u5ba2\u884c\u523a\u4e3b\u516c\uff0c\u7b80\u76f4\u662f\u4e0d\u81ea\u91cf\u529b\u3002",
					"\u5927\u6881\u57ce\u5df2\u662f\u4e00\u7247\u6c6a\u6d0b\uff0c\u9b4f\u519b\u56db\u6563\uff0c\u519b\u5fc3\u752d\u6e83\u3002",
					"\u695a\u519b\u7531\u695a\u5c06\u9879\u71d5\u7387\u9886\uff0c\u5728\u9635\u524d\u96c6\u7ed3\uff0c\u6b32\u4e0e\u6211\u519b\u5bf9\u9635\u3002",
					"\u4e3b\u516c\uff0c\u9f50\u56fd\u957f\u671f\u4e0d\u5907\u6218\uff0c\u73b0\u5728\u6b63\u662f\u6d88\u706d\u9f50\u56fd\u7684\u597d\u65f6\u673a" },
			{
					"\u4e3b\u516c\uff0c\u6d88\u706d\u5308\u5974\u6b8b\u4f59\u90e8\u5206\u662f\u5f88\u5fc5\u8981\u7684\uff0c\u8fd9\u6837\u6211\u4eec\u624d\u80fd\u4e13\u8457\u7684\u5b8c\u6210\u7edf\u4e00\u5927\u4e1a",
					"\u867d\u7136\u8bf4\u5aea\u6bd0\u6ca1\u6709\u53d6\u5f97\u519b\u961f\u7684\u652f\u6301\uff0c\u53c2\u52a0\u53db\u4e71\u7684\u53ea\u662f\u51e0\u5343\u4e2a\u4eb2\u4fe1\u800c\u5df2\uff0c\u4f46\u662f\u8fd9\u6b21\u4f5c\u6218\u5173\u7cfb\u5230\u56fd\u5185\u7684\u4eba\u5fc3\u5b89\u5b9a\uff0c\u6211\u4eec\u53ef\u4e0d\u80fd\u8f7b\u89c6\u3002",
					"\u5982\u4eca\u5c40\u52bf\uff0c\u5e94\u5148\u653b\u5360\u97e9\u90fd\u9633\u7fdf\u4e3a\u4e0a\u7b56\u3002",
					"\u8d81\u6b64\u673a\u4f1a\u8fdb\u653b\u8d75\u56fd\u5b9a\u80fd\u4e00\u4e3e\u706d\u8d75\uff0c\u4e3b\u516c\u7edf\u4e00\u5927\u4e1a\u53c8\u66f4\u8fdb\u4e00\u6b65\u3002",
					"\u71d5\u56fd\u6b64\u4e3e\u7b80\u76f4\u4e0d\u628a\u79e6\u56fd\u653e\u5728\u773c\u91cc\uff0c\u5b9e\u5728\u8be5\u706d\u3002",
					"\u4e3b\u516c\uff0c\u4e58\u6b64\u673a\u4f1a\u628a\u9b4f\u56fd\u4e00\u4e3e\u62ff\u4e0b",
					"\u4e3b\u516c\uff0c\u9879\u71d5\u6df1\u8c19\u5175\u6cd5\uff0c\u4e45\u5386\u6c99\u573a\uff0c\u4e0e\u5176\u5bf9\u9635\u987b\u8981\u5f53\u5fc3\u554a\u3002",
					"\u6d88\u706d\u9f50\u56fd\u540e\u4e3b\u516c\u5c31\u53ef\u4ee5\u4e00\u7edf\u6c5f\u5c71\u4e86\u3002 " },
			{ "" }, new String[0], new String[0], { "" }, { "" } };

	/**
	 * Chapter 0 to 7, indexing the story, prologue, dialog and victory-condition texts; saved by
	 * saveProgress.
	 */
	int chapterIndex = 0;

	/**
	 * Pages of the current dialog already read; drawDialog resets it to 0 when the box closes.
	 */
	int dialogScroll;

	/**
	 * Indexed by objectMap value + 1, so the first entry belongs to cells without an object.
	 */
	String[][] terrainNames = { { "草地" }, { "城池" }, { "宫殿" }, { "丛林" },
			{ "山脉" }, { "水域" } };

	/**
	 * Counts frames in drawPlayerTurn; every fifth frame animFrame flips between 0 and 1.
	 */
	byte animCounter = 0;
	/**
	 * The last decoded cell (terrain, collision, object); loadMap copies it into every cell of a
	 * repeat run, so it must keep its value across loop passes.
	 */
	byte[] tileBuffer = new byte[3];
	/**
	 * tileColumn and tileRow are the tileset cell being drawn by drawMap; viewCol and viewRow the
	 * first map column and row in view.
	 */
	int tileColumn;
	int tileRow;
	int viewCol;
	int viewRow;

	/**
	 * Cursor position in screen pixels; in battle it matches the cell under it as cursorX =
	 * mapCellX * 16 - cameraX and cursorY = mapCellY * 16 - cameraY.
	 */
	int cursorX = 0;
	int cursorY = 0;
	/**
	 * Set at end of turn; the enemy turn steers the cursor back to savedCellX and savedCellY
	 * rather than to these.
	 */
	int savedCursorX = 0;
	int savedCursorY = 0;
	/**
	 * Screen pixel position of the target ring in battle phases 4 and 6, taken from
	 * targetMarks[scanIndex].
	 */
	int targetX = 0;
	int targetY = 0;

	/**
	 * Map cell under the battle cursor, kept in step by moveCursor; the column steps by 2 for each
	 * diagonal move and the row by 1.
	 */
	short mapCellX = 0;
	short mapCellY = 0;
	short savedCellX = 0;
	short savedCellY = 0;
	short moveSpeed = 2;
	short unusedShort = 0;
	/**
	 * repeatTimer is shared: the title prompt blink, the scene cursor animation, the four-frame
	 * battle cursor walk, and the enemy turn, which sets it to 1 so moveCursor shifts pixels
	 * without changing mapCellX and mapCellY.
	 */
	int repeatKey = 0;
	int repeatTimer = 0;

	byte animFrame = 0;
	/**
	 * Player-turn state: 0 choose a unit and command, 1 choose a destination, 2 walk there, 3
	 * command after moving, 4 choose an attack target, 5 tactic list, 6 choose a tactic target.
	 */
	int battlePhase = 0;
	int skillReturnPhase = 0;
	/**
	 * Step inside a battle phase: in phase 0, -1 end-turn menu, 0 free cursor, 1 command bar; in
	 * phases 4 and 6, 1 and 2 step to the next or previous target. menuSubIndex is the highlighted
	 * entry, and -1 on the scene screen means the cursor moves freely.
	 */
	int menuStep = 0;
	int menuSubIndex = 0;
	/**
	 * Row of commandMenu and commandIcons in use: 0 to 5 battle command sets, 6 the sortie bar, 7
	 * the end-turn menu. markTargets also writes 1 here when it flags any target, which callers
	 * test afterwards.
	 */
	int actionType = 0;
	/**
	 * targetMarks slot holding the currently selected target.
	 */
	int scanIndex = 0;

	/**
	 * Rows by actionType: 0 move, rest, items; 1 attack, move, rest, items; 2 rest, items; 3
	 * attack, rest, items; 4 and 5 the same as 1 and 3 with tactic second; 6 set out, cancel; 7
	 * end turn, victory conditions. The selection code tests menuSubIndex against these positions.
	 */
	String[][] commandMenu = { { "移动", "休息", "物品" },
			{ "攻击", "移动", "休息", "物品" }, { "休息", "物品" },
			{ "攻击", "休息", "物品" }, { "攻击", "策略", "移动", "休息", "物品" },
			{ "攻击", "策略", "休息", "物品" }, { "出征", "取消" }, { "结束回合", "胜利条件" } };

	/**
	 * listImage icon, one 20-px cell each, for every command of rows 0 to 5; the order matches
	 * commandMenu.
	 */
	byte[][] commandIcons = { { 1, 2, 3 }, { 0, 1, 2, 3 }, { 2, 3 },
			{ 0, 2, 3 }, { 0, 4, 1, 2, 3 }, { 0, 4, 2, 3 } };

	/**
	 * enemyTurn picks which turn logic runs; curtainClosing and curtainWidth drive the turn-change
	 * curtain, during which neither turn runs.
	 */
	boolean enemyTurn = false;
	boolean curtainClosing = false;
	boolean waitingSelection = false;
	short curtainWidth = 0;
	/**
	 * Enemy-turn state: otherUnitIndex is the unit slot being handled, moveSubPhase the step from
	 * -2 to 5, drawIndex the next moveMarks slot to scan.
	 */
	short otherUnitIndex = 0;
	int moveSubPhase = 0;
	int moveTimer = 0;
	int drawIndex = 0;
	boolean cellTaken = false;
	byte tmpB = 0;
	byte shade = 0;

	/**
	 * selectedUnit is the unit slot on the cursor cell or -1, kept by findUnitAtCursor; activeUnit
	 * is the unit acting, -1 when none.
	 */
	int selectedUnit = 0;
	int activeUnit = -1;

	/**
	 * During phase 2 these hold the walking unit's current cell, starting at its stored cell and
	 * stepping toward mapCellX and mapCellY.
	 */
	int tgtCellX;
	int tgtCellY = 0;
	int unusedP = 0;

	/**
	 * Per unit type 0 to 6, the cells a unit may move to relative to its own, including its own.
	 * Columns move in 2s and rows in 1s, matching the cursor's diagonal steps; types 0, 2, 4 and 6
	 * reach two diagonal steps, types 1, 3 and 5 one.
	 */
	byte[][] moveOffsetX = {
			{ -4, -4, -4, -2, -2, 0, 0, 0, 2, 2, 4, 4, 4 }, { -2, -2, 0, 2, 2 },
			{ -4, -4, -4, -2, -2, 0, 0, 0, 2, 2, 4, 4, 4 }, { -2, -2, 0, 2, 2 },
			{ -4, -4, -4, -2, -2, 0, 0, 0, 2, 2, 4, 4, 4 }, { -2, -2, 0, 2, 2 },
			{ -4, -4, -4, -2, -2, 0, 0, 0, 2, 2, 4, 4, 4 } };
	byte[][] moveOffsetY = {
			{ -2, 0, 2, 1, -1, -2, 0, 2, 1, -1, -2, 0, 2 }, { 1, -1, 0, 1, -1 },
			{ -2, 0, 2, 1, -1, -2, 0, 2, 1, -1, -2, 0, 2 }, { 1, -1, 0, 1, -1 },
			{ -2, 0, 2, 1, -1, -2, 0, 2, 1, -1, -2, 0, 2 }, { 1, -1, 0, 1, -1 },
			{ -2, 0, 2, 1, -1, -2, 0, 2, 1, -1, -2, 0, 2 } };

	/**
	 * Per unit type, the cells markTargets checks for targets. Row 1 adds (0, -2) and (0, 2),
	 * and rows 3 and 6 reach two steps.
	 */
	byte[][] attackOffsetX = { { -2, -2, 0, 2, 2 },
			{ -2, -2, 0, 0, 0, 2, 2 }, { -2, -2, 0, 2, 2 },
			{ -4, -4, -4, -2, -2, 0, 0, 0, 2, 2, 4, 4, 4 }, { -2, -2, 0, 2, 2 },
			{ -2, -2, 0, 2, 2 }, { -4, -4, -4, -2, -2, 0, 0, 0, 2, 2, 4, 4, 4 } };
	byte[][] attackOffsetY = { { 1, -1, 0, 1, -1 },
			{ 1, -1, -2, 0, 2, 1, -1 },
			{ 1, -1, 0, 1, -1 },
			{ -2, 0, 2, 1, -1, -2, 0, 2, 1, -1, -2, 0, 2 }, { 1, -1, 0, 1, -1 },
			{ 1, -1, 0, 1, -1 }, { -2, 0, 2, 1, -1, -2, 0, 2, 1, -1, -2, 0, 2 } };

	/**
	 * Tactic range per attackKind, used by markTargets modes 3 and 4; row 1 spreads along two
	 * diagonal lines up to three steps out.
	 */
	byte[][] rangeOffsetX = { { -4, -4, -4, -2, -2, 0, 0, 0, 2, 2, 4, 4, 4 },
			{ -6, -6, -4, -4, -2, -2, 0, 2, 2, 4, 4, 6, 6 }, { -2, -2, 0, 2, 2 },
			{ -2, -2, 0, 2, 2 }, { -2, -2, 0, 2, 2 }, new byte[0] };

	byte[][] rangeOffsetY = { { -2, 0, 2, 1, -1, -2, 0, 2, 1, -1, -2, 0, 2 },
			{ -3, 3, -2, 2, -1, 1, 0, 1, -1, 2, -2, 3, -3 },
			{ 1, -1, 0, 1, -1 }, { 1, -1, 0, 1, -1 }, { 1, -1, 0, 1, -1 } };

	/**
	 * Rows by hitArea give the cells a skill hits around the chosen target: area 0 the target
	 * and its four neighbours, area 1 the target alone.
	 */
	byte[][] areaOffsetX = { { -2, -2, 0, 2, 2 }, { 0 } };
	byte[][] areaOffsetY = { { 1, -1, 0, 1, -1 }, { 0 } };
	/**
	 * attackKind is the chosen tactic, 0 to 4; hitArea the areaOffset row; skillOrigin the
	 * markTargets mode, 3 to measure range from the unit's stored cell or 4 from the cursor cell.
	 */
	short attackKind = 0;
	short hitArea = 0;
	short skillOrigin = 0;
	/**
	 * Tactic names and descriptions by unit type; only types 0 and 1 reach the tactic list.
	 */
	String[][] skillNames = { { "火攻", "雷石" }, { "乱神", "怪力", "祭祀" }, new String[0] };
	String[][] skillDescs = { { "火术攻击敌方单位", "投石攻击敌方军队" },
			{ "降低敌方单位攻击力", "增加我方部队攻击力", "回复我方单位生命" }, new String[0] };
	/**
	 * moveMarks columns: 0 live, 2/3 screen position, 7/8 map cell. targetMarks: 0 live, 1 holds
	 * a target, 2/3 map cell, 4 unit slot. enemyMarks: 0 live, 2/3 map cell, 4 distance.
	 */
	short[][] moveMarks = new short[50][10];
	short[][] targetMarks = new short[50][10];
	/**
	 * Set by the battle phases and read by drawGameState each frame to show the move and target
	 * marks.
	 */
	boolean showMoveMarks = false;
	boolean showTargetMarks = false;
	/**
	 * Serves two uses: the enemy turn's candidate cells with their distance in column 4, and the
	 * cells a tactic hits.
	 */
	short[][] enemyMarks = new short[50][10];
	/**
	 * Number of live units on a side other than 0; addUnit raises it and updateUnits lowers it,
	 * and at 0 or below the battle is won.
	 */
	short liveUnits = 0;

	// per unit: 0 alive, 1 type, 2/3 screen position, 4 facing, 5/6 pending offset,
	// 7/8 map cell, 9 has acted, 10 side, 11/12 life, 13/14 mana, 15 attack,
	// 16 defence, 17 leader flag, 18 level, 19 experience
	short[][] units = new short[50][25];

	// per unit type: life, attack, mana, defence, last column unused here
	public static final short[][] unitStats = { { 300, 40, 100, 5, 0 },
			{ 200, 30, 100, 3, 10 },
			{ 200, 30, 100, 2, 2 }, { 200, 40, 0, 3, 5 }, { 250, 30, 0, 4, 5 },
			{ 0, 0, 0, 0, 5 },
			{ 0, 0, 0, 0, 5 },
			{ 0, 0, 0, 0, 5 },
			{ 0, 0, 0, 0, 10 },
			{ 0, 0, 0, 0, 10 },
			{ 0, 0, 0, 0, 10 } };

	/**
	 * Set by drawSceneFigures each frame when the cursor box overlaps a figure.
	 */
	boolean cursorOnFigure = false;

	/**
	 * Scene figures: [live, type, x, y, facing], with type also the unitImages index.
	 */
	short[][] sceneFigures = new short[10][5];

	/**
	 * Effects: [live, kind, x, y, number, frame]; updateEffects lists the kinds.
	 */
	short[][] effects = new short[50][6];

	// frame rectangles (x, y, width, height) of each explosion strip
	public static final short[][] effectFrames = {
			{ 0, 0, 16, 38, 16, 0, 16, 38, 32, 0, 16, 38, 48, 0, 16, 38, 64, 0,
					16, 38, 80, 0, 16, 38 },
			{ 0, 0, 30, 48, 30, 0, 30, 48, 60, 0, 30, 48, 90, 0, 30, 48, 120, 0,
					30, 48, 150, 0, 30, 48, 180, 0, 30, 48 },
			{ 0, 0, 20, 24, 20, 0, 20, 24, 40, 0, 20, 24, 60, 0, 20, 24, 0, 0,
					20, 24, 20, 0, 20, 24, 40, 0, 20, 24 },
			{ 0, 0, 23, 40, 23, 0, 23, 40, 46, 0, 23, 40, 69, 0, 23, 40, 92, 0,
					23, 40 }, { 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Frames left for the rising healing rings; 7 when set, lowered once per frame by
	 * updateEffects.
	 */
	short ringTimer = 0;

	/**
	 * Fixes the screen size, starts the frame thread, and switches to full-screen mode only if
	 * fullScreen is set.
	 */
	public GameCanvas() {
		running = true;
		pressedKey = 8888;
		// The first logo ends 3 s from now; drawSplash adds another 3 s for the second.
		splashStartTime = System.currentTimeMillis() + 3000L;

		screenWidth = 176;
		screenHeight = 208;

		// Visible tile counts: 13 rows and 11 columns of 16 px at this size.
		viewTilesY = screenHeight / 16;
		viewTilesX = screenWidth / 16;
		new Thread(this).start();
		if (fullScreen) {
			bottomOffset = -4;
			setFullScreenMode(true);
		}
	}

	/**
	 * All game updates run here through drawState, so each repaint advances the game by one frame.
	 */
	protected void paint(Graphics g) {
		drawState(g);
	}

	/**
	 * Frame loop: paint synchronously, then sleep the rest of an 80-ms frame; exceptions are
	 * printed and the loop goes on.
	 */
	public void run() {
		screenState = 0;
		subState = 0;
		while (running) {
			try {
				repaintNow();

				// Example: lastFrameTime starts at 0, so the first wait is negative and becomes 15
				// ms; later, if 30 ms passed since the last frame ended, the thread sleeps 50 ms,
				// giving frames about 80 ms apart.
				sleepMs = 80 - (System.currentTimeMillis() - lastFrameTime);
				if (sleepMs <= 0) {
					sleepMs = 15;
				}
				Thread.sleep(sleepMs);
				lastFrameTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// When running is cleared the loop ends and destroyApp(true) is called on Empire.instance
		// if one exists.
		if (Empire.instance != null)
			Empire.instance.destroyApp(true);
	}

	/**
	 * serviceRepaints blocks until the pending paint has run, so the frame is drawn before the
	 * loop sleeps.
	 */
	private void repaintNow() {
		repaint();
		serviceRepaints();
	}

	/**
	 * State 3 has no case, so nothing is drawn while in it.
	 */
	private void drawState(Graphics g) {
		switch (screenState) {
		case 0:
			drawSplash(g);
			break;
		case 1:
			drawMainMenu(g);
			break;
		case 2:
			drawGameState(g);
			break;
		case 4:
			drawGameOver(g);
			break;
		case 5:
			drawLevelIntro(g);
			break;
		case 6:
			drawVictory(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Pauses the scene or battle when the canvas is hidden by switching to the pause menu; other
	 * screens continue where they were when shown again.
	 */
	public void hideNotify() {
		if (screenState == 2) {
			// The pause menu returns to returnState, as after the left soft key. The menu itself
			// (1) and its help pages (4) keep the one already set.
			if (subState != 1 && subState != 4)
				returnState = subState;
			subState = 1;
		}
	}

	/**
	 * Normalises a key into pressedKey in two passes: first by game action, then by raw code, so
	 * the raw mapping wins where both apply. Keys matching neither are stored as they are, which
	 * still counts as any key on the continue prompts.
	 */
	protected void keyPressed(int keyCode) {
		this.pressedKey = keyCode;

		switch (this.getGameAction(keyCode)) {
		case Canvas.UP:
			this.pressedKey = KEY_UP;
			break;
		case Canvas.LEFT:
			this.pressedKey = KEY_LEFT;
			break;
		case Canvas.RIGHT:
			this.pressedKey = KEY_RIGHT;
			break;
		case Canvas.DOWN:
			this.pressedKey = KEY_DOWN;
			break;
		default:
			break;
		}

		switch (keyCode) {
		case -22:
		case 22:
			this.pressedKey = KEY_FIRE;
			break;
		case -21:
		case 21:
			this.pressedKey = KEY_CANCEL;
			break;
		case -20:
		case 20:
			this.pressedKey = KEY_SELECT;
			break;
		case Canvas.KEY_NUM2:
			this.pressedKey = KEY_UP;
			break;
		case Canvas.KEY_NUM4:
			this.pressedKey = KEY_LEFT;
			break;
		case KEY_FIVE:
			this.pressedKey = KEY_FIVE;
			break;
		case Canvas.KEY_NUM6:
			this.pressedKey = KEY_RIGHT;
			break;
		case Canvas.KEY_NUM8:
			this.pressedKey = KEY_DOWN;
			break;
		default:
			break;
		}
	}

	/**
	 * Any release clears the pending key, even if a different key was released. Handlers that
	 * leave pressedKey alone, such as cursor movement, therefore see a held key on every frame,
	 * which acts as auto-repeat.
	 */
	protected void keyReleased(int keyCode) {
		pressedKey = 8888;
	}

	/**
	 * Draws one page of str and handles paging; returns 1 when fire closes it, with the page reset
	 * to 0, and 0 otherwise. Pages are ten lines split only at newlines, since drawWrappedText
	 * gets 1000 characters per row.
	 */
	private byte drawTextPage(Graphics g, String str) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0xffffff);
		int linesPerPage = 10;
		int beginY = 2;
		int beginX = 4;

		g.setClip(0, 0, screenWidth, screenHeight);

		setDefaultFont(g);
		int lineNum = 0;
		int column = 0;
		int beginPos;

		// skip the lines that belong to the pages before the current one
		for (beginPos = 0; beginPos < str.length() && (lineNum / linesPerPage) < textPage; beginPos++) {
			column++;
			if (str.charAt(beginPos) == '\n') {
				lineNum++;
				column = 0;
			}
		}

		// If skipping consumed the whole string, textPage is past the end: nothing is drawn this
		// frame and the page steps back, so the last page appears on the next one.
		if (beginPos < str.length()) {
			drawWrappedText(g, str, beginX, beginY, beginPos, linesPerPage, 1000);
		} else {
			textPage--;
		}

		// Cancel, down and 5 turn forward only while text remains; up turns back as far as page 0;
		// the key is cleared whatever it was.
		switch (pressedKey) {
		case KEY_FIRE:
			textPage = 0;
			pressedKey = 8888;
			return 1;

		case KEY_CANCEL:
		case KEY_DOWN:
		case KEY_FIVE:
			if (beginPos < str.length()) {
				textPage++;
			}
			break;
		case KEY_UP:
			if (textPage > 0) {
				textPage--;
			}
			break;
		default:
			break;
		}
		pressedKey = 8888;

		g.setColor(0xffffff);
		// Compared by reference, so only those two field strings get the page-turn label.
		if (str == introText || str == aboutText) {
			if (fullScreen) {
				g.drawString("翻页", 138, 186 + bottomOffset, ANCHOR_TOP_LEFT);
			} else {
				g.drawString("翻页", 8, 186 + bottomOffset, ANCHOR_TOP_LEFT);
			}
		}
		if (fullScreen) {
			g.drawString("返回", 8, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		} else {
			g.drawString("返回", 138, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		}
		return 0;
	}

	private void setDefaultFont(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM));
	}

	/**
	 * Draws str with bitmap glyphs: each character gets a clip one glyph wide, and the strip is
	 * shifted so the glyph lands in it. Example: strType 1, "12" at x 100: '1' clips 100 to 106
	 * and '2' clips 106 to 112, both with the strip drawn at x 94.
	 */
	private void drawSmallText(Graphics g, int strType, String str, int posX,
			int posY) {
		if (strType == 1) {
			charWidth = 6;
		} else {
			charWidth = 8;
		}

		// The caller's clip is saved and restored at the end, so the glyph clips do not leak.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		for (int i = 0; i < str.length(); i++) {
			int code = str.charAt(i);
			final int x = i * (charWidth + charSpacing) + posX;
			if (strType == 0) {
				g.setClip(x, posY, charWidth, fontImage.getHeight());
				g.drawImage(fontImage, x - (code - 45) * charWidth, posY,
						Graphics.TOP | Graphics.LEFT);
			}
			if (strType == 1) {
				g.setClip(x, posY, 6, numberImage.getHeight());
				g.drawImage(numberImage, x - (code - 48) * 6, posY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws from initialPos, starting a new row when charsPerRow characters have been counted, at
	 * a newline (counted but not drawn), or at the last character; at most maxRows rows, 16 px
	 * apart from y + 2. Example: 25 characters without newlines and 10 per row give rows of 10, 10
	 * and 5.
	 */
	private void drawWrappedText(Graphics g, String str, int x, int y,
			final int initialPos, int maxRows, int charsPerRow) {
		String currentLine = "";
		int lineCount = 0, charCount = 0, pos = initialPos;

		while (pos < str.length() && lineCount < maxRows) {
			if (str.charAt(pos) != '\n') {
				currentLine += str.charAt(pos);
			}
			charCount++;

			if (charCount >= charsPerRow || str.charAt(pos) == '\n' || pos >= str.length() - 1) {
				g.drawString(currentLine, x, y + (lineCount << 4) + 2, 0);
				lineCount++;
				charCount = 0;
				currentLine = "";
			}
			pos++;
		}
	}

	/**
	 * Draws the w x h frame at (u, v) of a sprite sheet, placed at (x, y) by anchor: the clip is
	 * set to the frame's screen rectangle and the whole sheet is drawn shifted by -u, -v. Example:
	 * TOP|LEFT at (20, 10) with u 32 clips 20 to 52 and draws the sheet at x -12. Anchors other
	 * than these nine draw nothing; the clip is restored either way.
	 */
	private void drawAligned(Graphics g, int x, int y, Image img, int u, int v,
			int w, int h, int anchor) {

		int savedClip[] = { g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight() };

		switch (anchor) {
		case Graphics.VCENTER | Graphics.HCENTER:
			g.setClip(x - w / 2, y - h / 2, w, h);
			g.drawImage(img, x - u - w / 2, y - v - h / 2, ANCHOR_TOP_LEFT);
			break;
		case Graphics.VCENTER | Graphics.LEFT:
			g.setClip(x, y - h / 2, w, h);
			g.drawImage(img, x - u, y - v - h / 2, ANCHOR_TOP_LEFT);
			break;
		case Graphics.VCENTER | Graphics.RIGHT:
			g.setClip(x - w, y - h / 2, w, h);
			g.drawImage(img, x - u - w, y - v - h / 2, ANCHOR_TOP_LEFT);
			break;
		case Graphics.TOP | Graphics.HCENTER:
			g.setClip(x - w / 2, y, w, h);
			g.drawImage(img, x - u - w / 2, y - v, ANCHOR_TOP_LEFT);
			break;
		case Graphics.TOP | Graphics.LEFT:
			g.setClip(x, y, w, h);
			g.drawImage(img, x - u, y - v, ANCHOR_TOP_LEFT);
			break;
		case Graphics.TOP | Graphics.RIGHT:
			g.setClip(x - w, y, w, h);
			g.drawImage(img, x - u - w, y - v, ANCHOR_TOP_LEFT);
			break;
		case Graphics.BOTTOM | Graphics.HCENTER:
			g.setClip(x - w / 2, y - h, w, h);
			g.drawImage(img, x - u - w / 2, y - v - h, ANCHOR_TOP_LEFT);
			break;
		case Graphics.BOTTOM | Graphics.LEFT:
			g.setClip(x, y - h, w, h);
			g.drawImage(img, x - u, y - v - h, ANCHOR_TOP_LEFT);
			break;
		case Graphics.BOTTOM | Graphics.RIGHT:
			g.setClip(x - w, y - h, w, h);
			g.drawImage(img, x - u - w, y - v - h, ANCHOR_TOP_LEFT);
			break;
		default:
			break;
		}
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	private void logMemory() {
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		System.out.println("total" + totalMemory);
		System.out.println("free" + freeMemory);
	}

	/**
	 * Fills the screen with color and leaves the clip set to the full screen.
	 */
	private void fillBackground(Graphics g, int color) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * A 2-px frame in 0xCCCCCC with a 6 x 6 outlined square at each corner.
	 */
	private void drawBorderBox(Graphics g, int posX, int posY, int width,
			int height) {
		g.setColor(0xCCCCCC);
		g.fillRect(posX, posY, width, 2);
		g.fillRect(posX, posY + height - 2, width, 2);
		g.fillRect(posX, posY, 2, height);
		g.fillRect(posX + width - 2, posY, 2, height);

		g.drawRect(posX, posY, 5, 5);
		g.drawRect(posX + width - 6, posY, 5, 5);
		g.drawRect(posX, posY + height - 6, 5, 5);
		g.drawRect(posX + width - 6, posY + height - 6, 5, 5);
	}

	/**
	 * Stores chapterIndex as a short and stage as a byte, three bytes in one record: added when
	 * the store is empty, otherwise record 1 is overwritten. Errors are dropped silently, and
	 * writeByte keeps only the low 8 bits of stage.
	 */
	public void saveProgress() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);

			out.writeShort(chapterIndex);

			out.writeByte(stage);

			// The DataOutputStream writes straight into the byte buffer, so the bytes are complete
			// before the streams are closed.
			byte[] data = buffer.toByteArray();

			out.close();
			buffer.close();

			RecordStore rs = RecordStore.openRecordStore("kwing_promise", true);
			if (rs.getNumRecords() <= 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();

			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the three bytes written by saveProgress back into chapterIndex and stage and returns
	 * 1; returns 0 with nothing changed when the store is empty, and also 1 when an exception
	 * occurs.
	 */
	public byte loadProgress() {
		try {
			RecordStore rs = RecordStore.openRecordStore("kwing_promise", true);
			byte[] data;
			// Record 1 is the one saveProgress adds first, as record IDs in a new store start at
			// 1.
			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
				rs.closeRecordStore();

				ByteArrayInputStream buf = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(buf);

				chapterIndex = in.readShort();

				stage = in.readByte();
				in.close();
				buf.close();

				System.gc();
				return 1;
			}
			rs.closeRecordStore();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * True only when the rectangles share area; touching edges do not count. Example: a at x 0
	 * width 10 and b at x 10 give 0 + 10 <= 10, so false.
	 */
	public static boolean rectsOverlap(int aX, int aY, int aWidth,
			int aHeight, int bX, int bY, int bWidth, int bHeight) {
		if (aX + aWidth <= bX || aX >= bX + bWidth || aY + aHeight <= bY
				|| aY >= bY + bHeight) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Single-colour form of recolorPngPixels.
	 */
	public void recolorPng(byte[] pngArray, int origColor, int newColor) {
		recolorPngPixels(pngArray, new int[] { origColor },
				new int[] { newColor });
	}

	/**
	 * Rewrites matching palette entries of a PNG in place and recomputes the palette chunk's CRC
	 * so the checksum matches the new contents. Colours are 0xRRGGBB; each entry is tested against
	 * every pair in order, so a replacement that equals a later original is replaced again.
	 * Exceptions are swallowed, and nothing is written before the palette is located.
	 */
	public void recolorPngPixels(byte[] pngArray, int[] origColors,
			int[] newColors) {

		// Left at the array length when no palette tag is found, so the first read below throws
		// and the array stays unchanged.
		int index = pngArray.length;
		// CRC-32 starts from all ones and is complemented at the end; the chunk CRC covers the
		// four type bytes and the data but not the length.
		int crc = 0xFFFFFFFF;
		try {
			// find the PLTE chunk
			for (loopIdx = 0; loopIdx < index; ++loopIdx) {
				if (pngArray[loopIdx] == 0x50 && pngArray[loopIdx + 1] == 0x4c
						&& pngArray[loopIdx + 2] == 0x54
						&& pngArray[loopIdx + 3] == 0x45) {
					index = loopIdx;
					break;
				}
			}

			for (loopIdx = 0; loopIdx < 4; ++loopIdx) {
				crc = crcUpdate(pngArray[index + loopIdx], crc);
			}
			// The four bytes before the type hold the data length, big-endian. Example: a
			// two-colour palette has length 6, so the loop below runs for i = 0 and 3.
			int chunkPos = (pngArray[index - 4] << 24 & 0xFF000000) |
					(pngArray[index - 3] << 16 & 0x00FF0000) |
					(pngArray[index - 2] << 8 & 0x0000FF00) |
					(pngArray[index - 1] & 0x000000FF);

			for (int i = 0; i < chunkPos; i += 3) {
				int r = (pngArray[index + 4 + i] & 0xFF);
				int g = (pngArray[index + 4 + i + 1] & 0xFF);
				int b = (pngArray[index + 4 + i + 2] & 0xFF);

				for (innerIdx = 0; innerIdx < origColors.length; ++innerIdx) {
					if (r == ((origColors[innerIdx] >> 16) & 0xFF)
							&& g == ((origColors[innerIdx] >> 8) & 0xFF)
							&& b == (origColors[innerIdx] & 0xFF)) {
						r = (newColors[innerIdx] >> 16) & 0xFF;
						g = (newColors[innerIdx] >> 8) & 0xFF;
						b = (newColors[innerIdx] & 0xFF);
						pngArray[index + 4 + i] = (byte) r;
						pngArray[index + 4 + i + 1] = (byte) g;
						pngArray[index + 4 + i + 2] = (byte) b;
					}
				}
				crc = crcUpdate(pngArray[index + 4 + i], crc);
				crc = crcUpdate(pngArray[index + 4 + i + 1], crc);
				crc = crcUpdate(pngArray[index + 4 + i + 2], crc);
			}

			crc = ~crc;

			// The new CRC goes in the four bytes right after the data, most significant byte
			// first.
			pngArray[index + 4 + chunkPos] = (byte) (crc >> 24);
			pngArray[index + 4 + chunkPos + 1] = (byte) (crc >> 16);
			pngArray[index + 4 + chunkPos + 2] = (byte) (crc >> 8);
			pngArray[index + 4 + chunkPos + 3] = (byte) crc;
		} catch (Exception e) {
		}
	}

	/**
	 * Feeds one byte into a CRC-32 with the reflected polynomial 0xEDB88320, one bit at a time
	 * instead of with a table. The caller supplies the running value and complements the final
	 * one.
	 */
	public int crcUpdate(byte newByte, int originalCrc) {
		int value = originalCrc ^ (newByte & 0xff);
		for (int bit = 0; bit < 8; bit++) {
			if ((value & 1) != 0) {
				value = (value >>> 1) ^ 0xedb88320;
			} else {
				value = value >>> 1;
			}
		}
		return value;
	}

	/**
	 * Creates a MIDI player from the resource, realized and prefetched, at volume 40 on the 0 to
	 * 100 scale. Any failure is ignored.
	 */
	public void loadMusic(String resID) {
		try {
			musicPlayer = Manager.createPlayer(getClass()
					.getResourceAsStream(resID), "audio/midi");

			musicPlayer.realize();
			musicPlayer.prefetch();
			// Loop count -1 makes playback repeat until stopped.
			musicPlayer.setLoopCount(-1);

			VolumeControl vol = (VolumeControl) musicPlayer
					.getControl("VolumeControl");
			vol.setLevel(40);
		} catch (Exception e) {
		}
	}

	public void playMusic() {
		if (this.soundOn) {
			try {
				musicPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	public void stopMusic() {
		try {
			musicPlayer.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * subState 0 shows the first logo until splashStartTime, 1 the second for 3 s more, 2 enters
	 * the main menu at its press-any-key step. Each logo loads lazily on its first frame; clearing
	 * logoImage between them is what makes the second one load.
	 */
	private void drawSplash(Graphics g) {
		switch (this.subState) {
		case 0:
			if (System.currentTimeMillis() < splashStartTime) {
				if (logoImage == null) {
					try {
						System.gc();
						logoImage = Image.createImage("/logo1.png");
					} catch (Exception e) {
					}
				}
				try {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, (screenHeight
							- logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
				}
			} else {
				logoImage = null;
				System.gc();
				this.subState++;
			}
			break;
		case 1:
			if (System.currentTimeMillis() < splashStartTime + 3000) {
				if (logoImage == null) {
					try {
						System.gc();
						logoImage = Image.createImage("/logo2.png");
					} catch (Exception e) {
					}
				}

				try {
					g.setColor(0xffffff);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) >> 1, (screenHeight
							- logoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
				}
			} else {
				logoImage = null;
				System.gc();
				this.subState++;
			}
			break;
		case 2:
			try {
				logoImage = null;

				System.gc();

				screenState = 1;
				subState = -1;
				menuCursor = 0;
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the battle sprite sheets when the player sets out. All loads share one try, so a
	 * missing file leaves every later image unloaded. Unit sheets 0 to 6 serve side 0 and 12 to 16
	 * side 1, matching the index side * 10 + type.
	 */
	private void loadBattleImages() {
		try {
			fontImage = Image.createImage("/Font.png");
			numberImage = Image.createImage("/num.png");
			weaponImage = Image.createImage("/arm.png");
			cursorImage = Image.createImage("/cur.png");
			attackCursorImage = Image.createImage("/curatt.png");
			selectCursorImage = Image.createImage("/cursor.png");
			bloodBarImage = Image.createImage("/bloodbar.png");

			// objectImages 0 to 5 are the only object sheets loaded.
			for (int i = 0; i < 6; ++i) {
				objectImages[i] = Image.createImage("/" + i + ".png");
			}

			for (int i = 0; i < 7; ++i) {
				unitBackImages[i] = Image.createImage("/unit0" + i + ".png");
				unitImages[i] = Image.createImage("/unit" + i + ".png");
			}
			unitImages[12] = Image.createImage("/unit12.png");
			unitImages[13] = Image.createImage("/unit13.png");
			unitImages[14] = Image.createImage("/unit14.png");
			unitImages[15] = Image.createImage("/unit15.png");
			unitImages[16] = Image.createImage("/unit16.png");

			listImage = Image.createImage("/list.png");

			explodeImages[0] = Image.createImage("/explode0.png");
			explodeImages[1] = Image.createImage("/explode1.png");
			explodeImages[2] = Image.createImage("/explode2.png");
			explodeImages[3] = Image.createImage("/explode3.png");
			explodeImages[4] = Image.createImage("/explode4.png");

			// interface.png replaces the scene's menu marker in logoImage; drawInventory draws it
			// as its background.
			logoImage = Image.createImage("/interface.png");
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Loads the scene screen's background, the 16-px animated cursor strip into weaponImage and
	 * the sortie menu marker into logoImage, plus unit sheets 0 to 4 for the scene figures.
	 */
	private void loadSceneImages() {
		try {
			sceneImage = Image.createImage("/scene1.png");
			weaponImage = Image.createImage("/sword.png");
			logoImage = Image.createImage("/style.png");

			for (int i = 0; i < 5; ++i) {
				unitImages[i] = Image.createImage("/unit" + i + ".png");
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Drops every sheet that loadBattleImages set, plus logoImage, then asks for a collection.
	 */
	private void unloadBattleImages() {
		try {
			fontImage = null;
			numberImage = null;

			weaponImage = null;
			cursorImage = null;
			attackCursorImage = null;
			selectCursorImage = null;

			bloodBarImage = null;

			for (int i = 0; i < 6; ++i) {
				objectImages[i] = null;
			}

			for (int i = 0; i < 7; ++i) {
				unitImages[i] = null;
				unitBackImages[i] = null;
			}
			unitImages[12] = null;
			unitImages[13] = null;
			unitImages[14] = null;
			unitImages[15] = null;
			unitImages[16] = null;
			listImage = null;

			explodeImages[0] = null;
			explodeImages[1] = null;
			explodeImages[2] = null;
			explodeImages[3] = null;
			explodeImages[4] = null;

			logoImage = null;
		} catch (Exception e) {
			System.out.println(e);
		}
		System.gc();
	}

	/**
	 * Drops the scene screen's images before the battle sheets load or the game leaves for the
	 * menu.
	 */
	private void unloadSceneImages() {
		try {
			sceneImage = null;

			weaponImage = null;
			logoImage = null;

			for (int i = 0; i < 4; ++i) {
				unitImages[i] = null;
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		System.gc();
	}

	/**
	 * subState -1 waits for any key, 0 runs the menu, 1 and 2 set up a new or continued game on
	 * the scene screen, 3 and 4 show help and about pages, 5 quits, 6 toggles sound. Title sheets
	 * load lazily while titleImage is null.
	 */
	private void drawMainMenu(Graphics g) {
		final int num = menuItems.length;
		switch (subState) {
		case -1:
			if (titleImage == null) {
				try {
					System.gc();
					logoImage = Image.createImage("/choice.png");
					titleImage = Image.createImage("/title.png");
				} catch (Exception e) {
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawAligned(g, screenWidth - 50, 23, logoImage, 128, 0, 48, 136, ANCHOR_TOP_LEFT);
			g.setColor(0xFFFFFF);

			// Blink: the prompt shows while the counter goes 0 to 9 and hides on the frame it
			// resets, once every 11 frames.
			if (repeatTimer++ > 9) {
				repeatTimer = 0;
			} else {
				g.drawString("任意键继续", screenWidth / 2, (screenHeight + bottomOffset) - 20, ANCHOR_TOP_LEFT);
			}

			// Any key, mapped or raw, moves on to the menu.
			if (pressedKey != 8888) {
				repeatTimer = 0;
				subState = 0;
				pressedKey = 8888;
			}
			break;
		case 0:
			if (titleImage == null) {
				try {
					System.gc();
					logoImage = Image.createImage("/choice.png");
					titleImage = Image.createImage("/title.png");
				} catch (Exception e) {
				}
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);

			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0);
			g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			setDefaultFont(g);

			if (animTick == 4)
				animTick = 0;

			// The menu sheet's left 64-px column holds all five items, 19 px each; the highlighted
			// one is redrawn from the right column. Example: cursor 2 copies source y 38 to screen
			// y 148.
			drawAligned(g, screenWidth - 75, 110, logoImage, 0, 0, 64, 95, ANCHOR_TOP_LEFT);
			drawAligned(g, screenWidth - 75, 110 + (menuCursor * 19),
					logoImage, 64, menuCursor * 19, 64, 19, ANCHOR_TOP_LEFT);

			animTick++;

			// Fire, cancel, select and 5 all open the highlighted item.
			switch (pressedKey) {
			case KEY_FIRE:
			case KEY_CANCEL:
			case KEY_SELECT:
			case KEY_FIVE:
				subState = menuCursor + 1;
				pressedKey = 8888;
				break;

			case KEY_DOWN:
				// Wraps both ways: down from 4 gives 0, and up from 0 gives (-1 + 5) % 5 = 4.
				menuCursor = (byte) (++menuCursor % num);
				pressedKey = 8888;
				break;
			case KEY_UP:
				menuCursor = (byte) (--menuCursor + num);
				menuCursor %= num;
				pressedKey = 8888;
				break;
			default:
				break;
			}
			break;
		// New game: swap the title images for the scene screen's, start at chapter and stage 0
		// with no items, and place the three scene figures.
		case 1:
			stopMusic();
			titleImage = null;
			logoImage = null;

			System.gc();

			loadSceneImages();
			resetBattleState();
			cursorX = 96;
			cursorY = 112;

			addSceneFigure(0, 125, 40, 2);
			addSceneFigure(1, 80, 22, 1);
			addSceneFigure(2, 135, 80, 0);

			chapterIndex = 0;
			stage = 0;
			for (int i = 0; i < 20; ++i) {
				itemCounts[i] = 0;
			}

			screenState = 2;
			menuSubIndex = -1;
			subState = -1;
			pressedKey = 8888;
			break;

		// Continue: the same setup, but loadProgress restores chapterIndex and stage; items start
		// empty here too.
		case 2:
			stopMusic();
			titleImage = null;
			logoImage = null;
			System.gc();
			loadSceneImages();
			resetBattleState();
			cursorX = 96;
			cursorY = 112;
			addSceneFigure(0, 125, 40, 2);
			addSceneFigure(1, 80, 22, 1);
			addSceneFigure(2, 135, 80, 0);

			loadProgress();
			for (int i = 0; i < 20; ++i) {
				itemCounts[i] = 0;
			}

			screenState = 2;
			menuSubIndex = -1;
			subState = -1;
			pressedKey = 8888;
			break;

		case 3:
			if (drawTextPage(g, this.introText) != 0) {
				subState = 0;
			}
			break;
		case 4:
			if (drawTextPage(g, this.aboutText) != 0) {
				subState = 0;
			}
			break;
		// Ending the loop makes run call destroyApp.
		case 5:
			stopMusic();
			running = false;
			break;
		// Sound settings: cancel flips soundOn, fire returns to the menu; while off, music is
		// stopped on every frame.
		case 6:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);

			setDefaultFont(g);

			g.setColor(0xffffff);
			g.drawString("更改", 5, 186 + bottomOffset, ANCHOR_TOP_LEFT);
			g.drawString("返回", 138, 186 + bottomOffset, ANCHOR_TOP_LEFT);

			g.drawString("声音：", 46, 55, ANCHOR_TOP_LEFT);

			if (this.soundOn) {
				g.drawString("开 ", 94, 55, ANCHOR_TOP_LEFT);
			} else {
				this.stopMusic();
				g.drawString("关 ", 94, 55, ANCHOR_TOP_LEFT);
			}

			switch (pressedKey) {
			case KEY_FIRE:
				screenState = 1;
				subState = 0;
				pressedKey = 8888;
				break;
			case KEY_CANCEL:
				this.soundOn = !this.soundOn;
				pressedKey = 8888;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the three-item pause menu and acts on it. With fullScreen off, cancel or 5 runs the
	 * highlighted item and fire resumes at returnState; with it on the roles swap. Items: 0
	 * resume, 1 save progress and go to the main menu, 2 help, which is subState 4 and returns
	 * here.
	 */
	private void drawPauseMenu(Graphics g) {
		final int length = pauseMenuItems.length;

		fillBackground(g, 0x000000);
		g.setColor(156, 113, 68);
		setDefaultFont(g);
		for (loopIdx = 0; loopIdx < 3; loopIdx++) {
			g.setColor(0xffffff);
			if (loopIdx == subMenuCursor)
				g.setColor(0xff0000);

			g.drawString(pauseMenuItems[loopIdx], 58, 58 + loopIdx * 17, ANCHOR_TOP_LEFT);
		}

		g.setColor(0xFFFFFF);
		if (fullScreen) {
			g.drawString("确定", 138, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		} else {
			g.drawString("确定", 8, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		}

		if (fullScreen) {
			g.drawString("返回", 8, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		} else {
			g.drawString("返回", 138, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		}
		switch (pressedKey) {
		case KEY_FIRE:
			if (fullScreen) {
				switch (subMenuCursor) {
				case 0:
					subState = returnState;
					break;
				case 1:
					// Frees all images first; the menu reloads its own title sheets when shown.
					unloadBattleImages();
					unloadSceneImages();
					System.gc();

					saveProgress();

					screenState = 1;
					subState = 0;
					break;
				case 2:
					subState = 4;
					break;
				case 3:
					subState = 4;
					break;
				default:
					break;
				}
				break;
			}
			// With fullScreen off, fire always resumes, whatever item is highlighted.
			subState = returnState;
			break;

		case KEY_CANCEL:
		case KEY_FIVE:
			if (fullScreen) {
				subState = returnState;
				break;
			}
			switch (subMenuCursor) {
			case 0:
				subState = returnState;
				break;
			case 1:
				unloadBattleImages();
				unloadSceneImages();
				System.gc();
				saveProgress();

				screenState = 1;
				subState = 0;
				break;
			case 2:
				subState = 4;
				break;
			case 3:
				subState = 4;
				break;
			default:
				break;
			}
			break;

		case KEY_DOWN:
			subMenuCursor = (byte) (++subMenuCursor % length);
			break;
		case KEY_UP:
			subMenuCursor = (byte) (--subMenuCursor + length);
			subMenuCursor %= length;
			break;
		default:
			break;
		}
		// Cleared on every frame, so a key this menu ignores is discarded too.
		pressedKey = 8888;
	}

	/**
	 * Clears only the live flag of each row in the figure, effect, unit and mark tables; the add
	 * methods rewrite the other columns they use when reusing a row. Also resets the tile and view
	 * counters, cameraY and the target ring.
	 */
	private void resetBattleState() {
		tileColumn = 0;
		tileRow = 0;
		viewRow = 0;
		cameraY = 0;
		targetX = 0;
		targetY = 0;

		for (int i = 0; i < 10; ++i) {
			sceneFigures[i][0] = 0;
		}

		for (int i = 0; i < 50; ++i) {
			effects[i][0] = 0;
			units[i][0] = 0;
			moveMarks[i][0] = 0;
			targetMarks[i][0] = 0;
		}
	}

	/**
	 * Shown after a battle is won: a black band grows down the screen, then the chapter's story
	 * appears with a continue prompt. Any key starts the next chapter on the scene screen, or
	 * after chapter 7 goes to the victory screen.
	 */
	private void drawStoryIntro(Graphics g) {
		if (fadeY <= screenHeight) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, fadeY);
			fadeY += 8;
		} else {
			fillBackground(g, 0);
			g.setColor(0xffffff);

			// Ten characters per row, up to 27 rows.
			drawWrappedText(g, storyTexts[chapterIndex], 5, 10, 0, 27, 10);

			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, (screenHeight + bottomOffset) - 20, screenWidth, 30);

			g.setColor(0xffffff);
			g.drawString("任意键继续", 10, (screenHeight + bottomOffset) - 20, ANCHOR_TOP_LEFT);

			if (pressedKey != 8888) {
				// Chapters 0 to 7 exist, so 7 is the last one played.
				if (chapterIndex < 7) {
					fadeY = 0;
					chapterIndex++;
					for (int i = 0; i < 5; ++i) {
						levelProgress[i]++;
					}
					// The stage number follows the chapter.
					stage = (short) chapterIndex;
					titleImage = null;
					logoImage = null;
					System.gc();

					loadSceneImages();

					resetBattleState();
					cursorX = 96;
					cursorY = 112;
					addSceneFigure(0, 125, 40, 2);
					addSceneFigure(1, 80, 22, 1);
					addSceneFigure(2, 135, 80, 0);
					screenState = 2;

					menuSubIndex = -1;
					subState = -1;

					pressedKey = 8888;
				} else {
					screenState = 6;
				}
			}
		}
	}

	/**
	 * Adds to a slot's count with no upper bound.
	 */
	private void addItem(int i, int iAdd) {
		itemCounts[i] += iAdd;
	}

	/**
	 * Cancel uses the item under itemCursor, if one is held, on activeUnit and ends that unit's
	 * action; fire leaves without using anything.
	 */
	private void drawInventory(Graphics g) {
		// The background is the battle interface sheet held in logoImage.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(logoImage, 0, 0, 0);
		g.setColor(0x000000);

		// Only a slot holding items is drawn; the name is centred on an assumed 14 px per
		// character, so a three-character name starts at (176 - 42) >> 1 = 67.
		if (itemCounts[itemCursor] > 0) {
			g.drawString(itemNames[itemCursor][0], (screenWidth - itemNames[itemCursor][0].length() * 14) >> 1,
					38, 0);
			g.drawString("数量： " + itemCounts[itemCursor], 36, 60, 0);
			g.drawString(itemNames[itemCursor][1], 36, 90, 0);
		}

		switch (pressedKey) {
		case KEY_FIRE:
			subState = 0;
			pressedKey = 8888;
			break;

		case KEY_CANCEL:
			// An empty slot has nothing to use.
			if (itemCounts[itemCursor] <= 0) {
				pressedKey = 8888;
				break;
			}
			// Slot 0 heals 30 and slot 1 heals 100, both clamped to maximum life in column 12;
			// slot 2 restores full life.
			switch (itemCursor) {
			case 0:
				--itemCounts[itemCursor];
				units[activeUnit][11] += 30;
				if (units[activeUnit][11] > units[activeUnit][12])
					units[activeUnit][11] = units[activeUnit][12];
				break;
			case 1:
				--itemCounts[itemCursor];
				units[activeUnit][11] += 100;
				if (units[activeUnit][11] > units[activeUnit][12])
					units[activeUnit][11] = units[activeUnit][12];
				break;
			case 2:
				--itemCounts[itemCursor];
				units[activeUnit][11] = units[activeUnit][12];
				break;
			default:
				break;
			}

			// The unit is committed to the cursor cell, which after a move is its destination, and
			// its marks and selection are cleared.
			units[activeUnit][9] = 1;
			units[activeUnit][7] = mapCellX;
			units[activeUnit][8] = mapCellY;
			clearSelection();
			clearTargetMarks();
			battlePhase = 0;
			menuStep = 0;
			subState = 0;
			pressedKey = 8888;
			break;
		case KEY_RIGHT: {
			// move to the next slot that still holds items, at most one full round
			itemCursor++;
			int tries = 0;
			while (itemCursor < 20 && tries++ < 20) {
				if (itemCursor == 19)
					itemCursor = 0;
				if (itemCounts[itemCursor] > 0)
					break;
				itemCursor++;
			}
			pressedKey = 8888;
			break;
		}
		// Searches backwards with wrap from -1 to 19, at most 20 steps; with no items anywhere the
		// cursor ends where the steps run out.
		case KEY_LEFT: {
			itemCursor--;
			if (itemCursor == -1)
				itemCursor = 19;
			int tries = 0;
			while (itemCursor >= 0 && tries++ < 20) {
				if (itemCounts[itemCursor] > 0)
					break;
				itemCursor--;
				if (itemCursor == -1)
					itemCursor = 19;
			}
			pressedKey = 8888;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows the stats of selectedUnit; fire goes straight back to battle subState 0.
	 */
	private void drawUnitInfo(Graphics g) {
		fillBackground(g, 0x000000);
		g.setColor(0xffffff);
		g.drawString("返回", 138, 186 + bottomOffset, ANCHOR_TOP_LEFT);

		drawBorderBox(g, 0, 0, screenWidth, 85);
		drawBorderBox(g, 0, 87, screenWidth, 90);
		// Sprite index side * 10 + type as in updateUnits; u 32 shows the frame for facing 1.
		drawAligned(g, 20, 10, unitImages[units[selectedUnit][10] * 10 + units[selectedUnit][1]], 32, 0, 32,
				39, ANCHOR_TOP_LEFT);

		g.setColor(0xCCCCCC);
		g.drawString(unitNames[units[selectedUnit][1]][0], 20, 50, 0);

		g.drawString("生命：", 80, 15, 0);
		drawSmallText(g, 0, "" + units[selectedUnit][11] + "/" + units[selectedUnit][12], 80, 35);

		g.drawString("法力：", 80, 45, 0);
		drawSmallText(g, 0, "" + units[selectedUnit][13] + "/" + units[selectedUnit][14], 80, 65);

		g.drawString("等级：", 10, 100, 0);
		drawSmallText(g, 0, "" + units[selectedUnit][18], 60, 105);

		g.drawString("经验：", 10, 120, 0);
		drawSmallText(g, 0, "" + units[selectedUnit][19], 60, 125);

		g.drawString("攻击：", 10, 140, 0);
		drawSmallText(g, 0, "" + units[selectedUnit][15], 60, 145);

		g.drawString("防御：", 100, 140, 0);
		drawSmallText(g, 0, "" + units[selectedUnit][16], 150, 145);

		switch (pressedKey) {
		case KEY_FIRE:
			subState = 0;
			pressedKey = 8888;
			break;
		default:
			break;
		}
	}

	/**
	 * Fire returns to the battle and closes the end-turn menu by setting menuStep to 0.
	 */
	private void drawWinConditions(Graphics g) {
		if (drawTextPage(g, winTexts[chapterIndex]) != 0) {
			subState = 0;
			menuStep = 0;
		}
	}

	/**
	 * Reached when a leader unit of side 0 dies. Progress is saved with the chapter unchanged, so
	 * continue returns to that chapter.
	 */
	private void drawGameOver(Graphics g) {
		if (drawTextPage(g, "\n\n 大王请重新来过") != 0) {
			unloadBattleImages();
			unloadSceneImages();
			System.gc();

			saveProgress();
			screenState = 1;
			subState = 0;
			menuCursor = 0;
			pressedKey = 8888;
		}
	}

	/**
	 * Final screen after the last chapter; fire or cancel goes back to the main menu.
	 */
	private void drawVictory(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString("游戏胜利", 56, 35, ANCHOR_TOP_LEFT);
		if (fullScreen) {
			g.drawString("返回", 8, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		} else {
			g.drawString("返回", 138, 186 + bottomOffset, ANCHOR_TOP_LEFT);
		}

		switch (pressedKey) {
		case KEY_FIRE:
		case KEY_CANCEL:
			screenState = 1;
			subState = 0;
			menuCursor = 0;
			pressedKey = 8888;
			break;
		default:
			break;
		}
	}

	/**
	 * subState 0 scrolls the chapter prologue upward and can be skipped with fire; subState 1
	 * loads the map and places the units and items for stages 0 to 7, then starts the player's
	 * turn.
	 */
	private void drawLevelIntro(Graphics g) {
		switch (subState) {
		case 0:
			fillBackground(g, 0x000000);
			setDefaultFont(g);

			g.setColor(0xffffff);
			// the prologue scrolls upwards one pixel per frame
			drawWrappedText(g, prologueTexts[chapterIndex], 3, prologueY--, 0, 27, 10);

			// The text reaches y 0 after as many frames as prologueY started with.
			if (prologueY == 0) {
				moveSpeed = 1;
				if (skipFlag == 0) {
					titleImage = null;
					System.gc();
					subState = 1;
					prologueY = 176;
				}
			}
			g.setColor(0x000000);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, (screenHeight + bottomOffset) - 20, screenWidth, 30);

			g.setColor(0xffffff);
			g.drawString("跳过", 134, (screenHeight + bottomOffset) - 20, ANCHOR_TOP_LEFT);

			// Both branches return, so this case never falls into the battle setup below.
			switch (pressedKey) {
			case KEY_FIRE:
				if (skipFlag == 0) {
					prologueY = 176;
					titleImage = null;
					System.gc();
					subState = 1;
				}
				pressedKey = 8888;
				return;
			default:
				return;
			}
		// The start values agree: cursorX = 26 * 16 - 320 = 96 and cursorY = 7 * 16 - 0 = 112, so
		// the cursor sits on cell (26, 7).
		case 1:
			viewCol = 0;
			cameraX = 320;
			cameraY = 0;
			cursorX = 96;
			cursorY = 112;
			mapCellX = 26;
			mapCellY = 7;
			liveUnits = 0;
			enemyTurn = false;
			curtainClosing = false;
			moveSpeed = 1;

			for (int i = 0; i <= 9; ++i) {
				levelProgress[i] = 0;
			}
			// The map loads before units are added, and liveUnits was zeroed above so addUnit
			// counts only this battle's enemies.
			loadMap(stage);
			resetBattleState();
			// addUnit takes type, column, row, side and leader flag; items are added on top of any
			// counts already held.
			if (stage == 0) {
				addItem(0, 2);
				addItem(1, 1);
				addItem(2, 1);
				addUnit(0, 28, 8, 0, 1);
				addUnit(1, 26, 7, 0, 0);
				addUnit(2, 26, 9, 0, 0);
				addUnit(2, 22, 9, 0, 0);
				addUnit(3, 24, 8, 0, 0);

				addUnit(2, 30, 11, 1, 0);
				addUnit(4, 28, 10, 1, 0);
				addUnit(3, 32, 10, 1, 0);
				addUnit(3, 26, 15, 1, 0);
			}

			if (stage == 1) {
				addUnit(0, 28, 8, 0, 1);
				addUnit(1, 26, 7, 0, 0);
				addUnit(4, 26, 9, 0, 0);
				addUnit(2, 22, 9, 0, 0);
				addUnit(3, 24, 8, 0, 0);
				addUnit(2, 42, 15, 1, 0);
				addUnit(2, 48, 14, 1, 0);
				addUnit(4, 48, 16, 1, 0);
				addUnit(4, 46, 17, 1, 0);
				addUnit(4, 40, 18, 1, 0);
				addUnit(3, 42, 19, 1, 0);
				addUnit(3, 40, 20, 1, 0);
			}

			if (stage == 2) {
				addItem(0, 2);
				addItem(1, 1);
				addItem(2, 1);

				addUnit(0, 28, 8, 0, 1);
				addUnit(1, 26, 7, 0, 0);
				addUnit(2, 26, 9, 0, 0);
				addUnit(2, 22, 9, 0, 0);
				addUnit(3, 24, 8, 0, 0);
				addUnit(4, 30, 7, 0, 0);

				addUnit(5, 40, 14, 1, 0);
				addUnit(4, 42, 13, 1, 0);
				addUnit(2, 44, 12, 1, 0);
				addUnit(2, 44, 14, 1, 0);
				addUnit(3, 32, 22, 1, 0);
				addUnit(4, 30, 23, 1, 0);
				addUnit(3, 30, 25, 1, 0);
				addUnit(4, 28, 24, 1, 0);
			}

			if (stage == 3) {
				addItem(0, 2);
				addItem(1, 1);
				addItem(2, 1);

				addUnit(4, 28, 8, 0, 0);
				addUnit(4, 26, 7, 0, 0);
				addUnit(2, 26, 9, 0, 0);
				addUnit(0, 22, 9, 0, 1);
				addUnit(3, 24, 8, 0, 0);
				addUnit(4, 30, 7, 0, 0);

				addUnit(5, 38, 19, 1, 0);
				addUnit(4, 40, 16, 1, 0);
				addUnit(2, 36, 18, 1, 0);
				addUnit(3, 36, 16, 1, 0);
				addUnit(3, 32, 18, 1, 0);
				addUnit(5, 32, 20, 1, 0);
			}
			if (stage == 4) {
				addItem(0, 2);
				addItem(1, 1);
				addItem(2, 1);

				addUnit(5, 28, 8, 0, 0);
				addUnit(4, 26, 7, 0, 0);
				addUnit(2, 26, 9, 0, 0);
				addUnit(0, 22, 9, 0, 1);
				addUnit(3, 24, 8, 0, 0);
				addUnit(5, 30, 7, 0, 0);

				addUnit(5, 14, 15, 1, 0);
				addUnit(4, 14, 17, 1, 0);
				addUnit(2, 22, 21, 1, 0);
				addUnit(4, 24, 22, 1, 0);
				addUnit(3, 36, 14, 1, 0);
				addUnit(5, 36, 12, 1, 0);
			}
			if (stage == 5) {
				addItem(0, 2);
				addItem(1, 1);
				addItem(2, 1);

				addUnit(4, 28, 8, 0, 0);
				addUnit(5, 26, 7, 0, 0);
				addUnit(1, 26, 9, 0, 0);
				addUnit(5, 22, 9, 0, 0);
				addUnit(0, 24, 8, 0, 1);
				addUnit(4, 30, 7, 0, 0);

				addUnit(5, 40, 14, 1, 0);
				addUnit(4, 42, 13, 1, 0);
				addUnit(4, 44, 12, 1, 0);
				addUnit(5, 44, 14, 1, 0);
				addUnit(6, 32, 22, 1, 0);
				addUnit(4, 30, 23, 1, 0);
				addUnit(4, 30, 25, 1, 0);
			}

			if (stage == 6) {
				addItem(0, 2);
				addItem(1, 1);
				addItem(2, 1);

				addUnit(6, 28, 8, 0, 0);
				addUnit(4, 26, 7, 0, 0);
				addUnit(2, 26, 9, 0, 0);
				addUnit(0, 22, 9, 0, 1);
				addUnit(3, 24, 8, 0, 0);
				addUnit(1, 30, 7, 0, 0);

				addUnit(6, 30, 25, 1, 0);
				addUnit(4, 46, 19, 1, 0);
				addUnit(2, 42, 21, 1, 0);
				addUnit(6, 38, 21, 1, 0);
				addUnit(3, 36, 22, 1, 0);
				addUnit(4, 34, 23, 1, 0);
				addUnit(3, 34, 21, 1, 0);
				addUnit(5, 40, 18, 1, 0);
			}

			if (stage == 7) {
				addItem(0, 2);
				addItem(1, 1);
				addItem(2, 1);

				addUnit(6, 28, 9, 0, 0);
				addUnit(5, 30, 7, 0, 0);
				addUnit(1, 32, 8, 0, 0);
				addUnit(2, 26, 9, 0, 0);
				addUnit(0, 22, 9, 0, 1);
				addUnit(3, 24, 8, 0, 0);
				addUnit(4, 26, 6, 0, 0);

				addUnit(6, 12, 16, 1, 0);
				addUnit(5, 48, 16, 1, 0);
				addUnit(3, 46, 13, 1, 0);
				addUnit(2, 44, 16, 1, 0);
				addUnit(4, 16, 18, 1, 1);
				addUnit(3, 16, 16, 1, 0);
				addUnit(4, 28, 20, 1, 0);
				addUnit(5, 32, 20, 1, 0);
				addUnit(3, 30, 23, 1, 0);
				addUnit(6, 38, 17, 1, 0);
			}

			// Sets selectedUnit for the unit under the starting cursor.
			findUnitAtCursor();

			screenState = 2;
			subState = 0;
			battlePhase = 0;
			menuStep = 0;
			break;
		default:
			break;
		}
	}

	private void changeStage(int mode) {
		switch (mode) {
		case 0:
			if (stage >= 53) {
				System.gc();
				screenState = 6;
				subState = 0;
			} else {
				++stage;
				loadMap(stage);
				resetBattleState();
				screenState = 2;
				subState = 0;
				if (stage == 19) {
					System.gc();
				}
			}
			break;
		case 1:
			--stage;
			loadMap(stage);
			resetBattleState();
			screenState = 2;
			subState = 0;
			break;
		case 2:
			screenState = 5;
			subState = 1;
			pressedKey = 8888;
			break;
		default:
			break;
		}
	}

	/**
	 * subState -1 scene screen, 0 battle, 1 pause menu, 2 inventory, 3 scene dialog, 4 help from
	 * the pause menu, 6 chapter story, 7 victory conditions, 8 unit info.
	 */
	private void drawGameState(Graphics g) {
		switch (this.subState) {
		// The scene screen: figures and a free cursor; cancel opens the pause menu.
		case -1:
			fillBackground(g, 0x000000);
			g.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawSceneFigures(g);
			drawCursor(g);
			switch (pressedKey) {
			case KEY_CANCEL:
				returnState = subState;
				subMenuCursor = 0;
				subState = 1;
				pressedKey = 8888;
				break;
			default:
				break;
			}
			break;

		case 0:
			// Drawing order sets layering: map, marks, battle cursor, units, turn logic, effects
			// and curtain, then the bottom bar on top.
			drawMapBackground(g);
			if (showMoveMarks) {
				drawMoveMarks(g);
			}
			if (showTargetMarks) {
				drawTargetMarks(g);
			}

			drawSlash(g);
			updateUnits(g);

			// Turn change: the curtain closes in 3-px steps until curtainWidth reaches 20 or more,
			// then opens. Turn logic for either side runs only once it is fully open again.
			if (curtainClosing) {
				if (curtainWidth < 20) {
					curtainWidth += 3;
				} else {
					curtainClosing = false;
				}
			} else if (curtainWidth > 0) {
				curtainWidth -= 3;
			} else if (enemyTurn) {
				drawEnemyTurn(g);
			} else {
				drawPlayerTurn(g);
			}

			// Effects draw after the turn logic, so a hit made this frame shows its first frame at
			// once.
			updateEffects(g);
			drawOverlay(g, 0, 0, 0);

			drawBottomBar(g);

			// Fire opens unit info only when the turn logic left it unconsumed, the cursor is on a
			// unit and phase 0 has no menu open.
			switch (pressedKey) {
			case KEY_FIRE:
				if (selectedUnit >= 0 && battlePhase == 0 && menuStep == 0) {
					returnState = subState;
					subState = 8;
					pressedKey = 8888;
				}
				break;

			case KEY_CANCEL:
				returnState = subState;
				subMenuCursor = 0;
				subState = 1;
				pressedKey = 8888;
				break;
			default:
				break;
			}
			break;
		case 1:
			stopMusic();
			drawPauseMenu(g);
			break;
		case 2:
			drawInventory(g);
			break;
		case 3:
			// Row by the figure type, column by chapter.
			drawDialog(g, battleDialogs[selectedUnitType][chapterIndex]);
			break;
		case 4:
			// Help opened from the pause menu returns to it, clearing the screen behind.
			if (drawTextPage(g, introText) != 0) {
				subState = 1;
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			break;
		case 6:
			drawStoryIntro(g);
			break;
		case 7:
			drawWinConditions(g);
			break;
		case 8:
			drawUnitInfo(g);
			break;
		default:
			break;
		}
	}

	private void onDialogClosed() {
		if (selectedUnitType == 0) {
		}
		if (selectedUnitType == 1) {
		}
	}

	/**
	 * A two-row box at the bottom, textWrapWidth characters per row, with dialogScroll counting
	 * pages. Paging past the end closes the box and returns to the scene, which alone opens it:
	 * after a pause in the box returnState holds the box itself.
	 */
	private void drawDialog(Graphics g, String str) {
		int numRows = 2;
		// A 38-px box along the bottom, starting 38 px above the screen's bottom edge plus
		// bottomOffset.
		int posY = (screenHeight + bottomOffset) - 38;
		int height = 38;
		int width = screenWidth;
		int posX = 4;

		g.setClip(0, 0, screenWidth, screenHeight);
		setDefaultFont(g);

		g.setColor(0x000000);
		g.fillRect(0, posY, width, height);
		g.setColor(0xffffff);
		g.drawRect(0, posY, width - 1, height - 1);
		g.setClip(0, 0, screenWidth, screenHeight);
		int numLines = 0;
		int column = 0;
		int beginPos;

		// skip the rows of the pages already read
		for (beginPos = 0; beginPos < str.length()
				&& (numLines / numRows) < dialogScroll; beginPos++) {
			column++;
			// Counts wrapped rows the same way drawWrappedText breaks them. Example: with 10 per
			// row, no newlines and dialogScroll 1, two rows are passed and drawing starts at
			// character 20.
			if (column >= textWrapWidth || str.charAt(beginPos) == '\n') {
				numLines++;
				column = 0;
			}
		}

		g.setColor(0xffffff);
		// Past the last page the box closes and the scene resumes; onDialogClosed runs after that.
		if (beginPos < str.length()) {
			drawWrappedText(g, str, posX, posY, beginPos, numRows,
					textWrapWidth);
		} else {
			dialogScroll = 0;
			subState = -1;
			this.onDialogClosed();
		}

		// Select, down and 5 page forward, up pages back; the key is cleared every frame.
		switch (pressedKey) {
		case KEY_SELECT:
		case KEY_DOWN:
			++dialogScroll;
			break;
		case KEY_UP:
			if (dialogScroll > 0) {
				--dialogScroll;
			}
			break;
		default:
			break;
		}

		if (pressedKey == KEY_FIVE) {
			++dialogScroll;
		}
		pressedKey = 8888;
	}

	private void drawMapBackground(Graphics g) {
		fillBackground(g, 0x000000);
		drawMap(g);
	}

	/**
	 * Bottom bar with the terrain name of the cursor cell, looked up by objectMap value + 1.
	 */
	private void drawBottomBar(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);

		g.drawImage(bloodBarImage, 0, screenHeight - 46 + bottomOffset, Graphics.TOP | Graphics.LEFT);
		g.drawString(terrainNames[objectMap[mapCellX][mapCellY] + 1][0], 144, 190 + bottomOffset,
				ANCHOR_TOP_LEFT);
	}

	/**
	 * Loads map number mapNum, named map0N below 10 and mapN from 10, without a leading slash, so
	 * the name is looked up relative to the package of Empire's class. The tileset is loaded once
	 * and kept. Errors are swallowed and leave any part already read in place.
	 */
	private void loadMap(int mapNum) {
		if (tileset == null) {
			try {
				tileset = Image.createImage("/map0.png");
			} catch (Exception e) {
			}

			this.tilesPerRow = tileset.getWidth() / 16;
		}

		try {
			String filename;
			if (mapNum < 10) {
				filename = "map0" + mapNum;
			} else {
				filename = "map" + mapNum;
			}

			InputStream tmpStream = Empire.instance.getClass().getResourceAsStream(filename);

			DataInputStream tmpDstream = new DataInputStream(tmpStream);

			// Width and height are stored as bytes and read unsigned: a byte of -56 becomes 256 -
			// 56 = 200.
			mapWidth = tmpDstream.readByte();
			if (mapWidth < 0) {
				mapWidth = (short) (256 + mapWidth);
			}

			mapHeight = tmpDstream.readByte();
			if (mapHeight < 0) {
				mapHeight = (short) (256 + mapHeight);
			}

			// Column-major: the outer loop walks columns, so the data lists one column's rows
			// before the next column.
			terrainMap = new byte[mapWidth][mapHeight];
			collisionMap = new byte[mapWidth][mapHeight];
			objectMap = new byte[mapWidth][mapHeight];

			// run-length encoded: a -2 byte repeats the previous cell the given number of times
			short repeatCount = 0;
			for (loopIdx = 0; loopIdx < mapWidth; ++loopIdx) {
				for (innerIdx = 0; innerIdx < mapHeight; ++innerIdx) {
					if (repeatCount > 0) {
						--repeatCount;
					} else {
						byte tmpTile = tmpDstream.readByte();
						if (tmpTile == -2) {
							// Example: -2 followed by 5 fills this cell from tileBuffer now and
							// the next 4 by counting down, 5 copies in all. A run at the very
							// start repeats whatever tileBuffer held from the previous map.
							repeatCount = (short) (tmpDstream.readShort() - 1);
						} else {
							tileBuffer[0] = tmpTile;
							tileBuffer[1] = tmpDstream.readByte();
							tileBuffer[2] = tmpDstream.readByte();
						}
					}

					terrainMap[loopIdx][innerIdx] = tileBuffer[0];
					collisionMap[loopIdx][innerIdx] = tileBuffer[1];
					objectMap[loopIdx][innerIdx] = tileBuffer[2];
				}
			}
			tmpDstream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws 14 x 13 cells from viewCol and viewRow: terrain first, then objects in a second pass
	 * so they may overlap tiles drawn later. Map column i appears at (i - 2) * 16 - cameraX. The
	 * camera must keep these cells inside the map arrays, as indices are not checked.
	 */
	private void drawMap(Graphics g) {
		viewCol = cameraX / 16;
		viewRow = cameraY / 16;
		for (int i = viewCol; i < viewCol + 14; i++) {
			for (int j = viewRow; j < viewRow + 13; j++) {
				// The tileset is 8 cells wide: tile 19 is row 19 >> 3 = 2 and column 19 - 16 = 3,
				// drawn from source (48, 32).
				tileRow = terrainMap[i][j] >> 3;
				tileColumn = terrainMap[i][j] - (tileRow << 3);
				// Each tile is clipped to its own 16-px cell.
				g.setClip(((i - 2) * 16) - cameraX, (j * 16)
						- cameraY, 16, 16);
				if (terrainMap[i][j] != 0) {
					g.drawImage(tileset, ((i - 2) * 16)
							- (tileColumn << 4) - cameraX, (j
							* 16)
							- (tileRow << 4) - cameraY, Graphics.TOP
							| Graphics.LEFT);
				}
			}
		}

		for (int i = viewCol; i < viewCol + 14; i++) {
			for (int j = viewRow; j < viewRow + 13; j++) {
				// -1 means no object. Any other value indexes objectImages, of which
				// loadBattleImages fills 0 to 5. Object images are drawn 12 px up and left of the
				// cell with a full-screen clip, so they may spill onto neighbouring cells.
				if (objectMap[i][j] != -1) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(objectImages[objectMap[i][j]], ((i - 2) * 16)
							- cameraX - 12, (j * 16)
							- cameraY - 12, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Converts a screen point to a map cell by the camera offset and reports whether its collision
	 * byte is 0. Points whose column is past mapWidth - 2 with row past 12 count as blocked, as
	 * does anything outside the array. Example: (40, 20) with camera (320, 0) is cell (22, 1).
	 */
	private boolean isWalkable(int x, int y) {
		int mapX = (x + cameraX) / 16;
		int mapY = (y + cameraY) / 16;
		if (mapX > mapWidth - 2 && mapY > 12) {
			return false;
		}

		try {
			return collisionMap[mapX][mapY] == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Scene-screen cursor: the 4-frame weapon strip advances every third frame. With menuSubIndex
	 * -1 the arrows move it 8 px per frame while held, within the screen; select on a figure other
	 * than type 0 opens its dialog, elsewhere it opens the set-out and cancel bar.
	 */
	private void drawCursor(Graphics g) {
		if (repeatTimer++ >= 2) {
			repeatTimer = 0;
			if (animFrame >= 3) {
				animFrame = 0;
			} else {
				++animFrame;
			}
		}

		drawAligned(g, cursorX, cursorY, weaponImage, animFrame * 16, 0, 16, 16, ANCHOR_TOP_LEFT);

		if (menuSubIndex == -1) {
			switch (pressedKey) {
			case KEY_SELECT:
			case KEY_FIVE:
				// cursorOnFigure and selectedUnitType come from drawSceneFigures, which runs
				// earlier in the same frame.
				if (selectedUnitType != 0 && cursorOnFigure) {
					textPage = 0;
					returnState = subState;
					subState = 3;
					menuSubIndex = -1;
				} else {
					menuSubIndex = 0;
				}
				pressedKey = 8888;
				break;

			case KEY_RIGHT:
				if (cursorX < screenWidth - 16) {
					cursorX += 8;
				}
				break;
			case KEY_LEFT:
				if (cursorX > 0) {
					cursorX -= 8;
				}
				break;
			case KEY_DOWN:
				if (cursorY < screenHeight - 16) {
					cursorY += 8;
				}
				break;
			case KEY_UP:
				if (cursorY > 0) {
					cursorY -= 8;
				}
				break;
			default:
				break;
			}
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);

			g.fillRect(0, (screenHeight - 40) + bottomOffset, screenWidth, 40);
			drawBorderBox(g, 0, (screenHeight - 40) + bottomOffset, screenWidth, 40);
			// The marker sits under the highlighted bar entry; entries are 50 px apart.
			g.drawImage(logoImage, 10 + (50 * menuSubIndex),
					(screenHeight - 38) + bottomOffset, 0);
			for (int j = 0; j < commandMenu[6].length; ++j) {
				g.drawString(commandMenu[6][j], 20 + (50 * j),
						(screenHeight - 30) + bottomOffset, ANCHOR_TOP_LEFT);
			}
			switch (pressedKey) {
			case KEY_SELECT:
			case KEY_FIVE:
				// Setting out swaps scene images for battle images and goes to the level intro at
				// its prologue.
				if (menuSubIndex == 0) {
					unloadSceneImages();
					loadBattleImages();
					animFrame = 0;
					repeatTimer = 0;
					screenState = 5;
					subState = 0;
					pressedKey = 8888;
				}
				if (menuSubIndex == 1) {
					menuSubIndex = -1;
				}
				pressedKey = 8888;
				break;

			case KEY_RIGHT:
				// Two entries, so left and right alternate between them.
				menuSubIndex = ++menuSubIndex % commandMenu[6].length;
				pressedKey = 8888;
				break;
			case KEY_LEFT:
				menuSubIndex = (--menuSubIndex + commandMenu[6].length) % commandMenu[6].length;
				pressedKey = 8888;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Player turn, one step per frame, chosen by battlePhase and, within phases 0, 4 and 6, by
	 * menuStep. A player unit's move shows only on screen until its action is committed: columns 7
	 * and 8 change only when rest, an item, an attack or a tactic ends the action.
	 */
	private void drawPlayerTurn(Graphics g) {
		// animFrame flips every 5 frames: the counter passes 0 to 4 and resets on the frame it
		// exceeds 3.
		if (animCounter++ > 3) {
			animCounter = 0;
			animFrame = (byte) (1 - animFrame);
		}
		moveStep = 8;
		switch (battlePhase) {
		case 0:
			switch (menuStep) {
			// End-turn menu from row 7: 0 ends the turn, 1 shows the victory conditions; fire
			// closes it.
			case -1:
				actionType = 7;
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(5, 5, 74, 100);
				drawBorderBox(g, 5, 5, 74, 100);
				g.setColor(0x999999);
				for (loopIdx = 0; loopIdx < commandMenu[actionType].length; loopIdx++) {
					g.setColor(0xffffff);
					if (loopIdx == menuSubIndex) {
						g.setColor(0xff0000);
					}
					g.drawString(commandMenu[actionType][loopIdx], 10, 15
							+ (loopIdx * 18), ANCHOR_TOP_LEFT);
				}
				switch (pressedKey) {
				case KEY_FIRE:
					menuStep = 0;
					pressedKey = 8888;
					break;
				case KEY_SELECT:
				case KEY_FIVE:
					if (menuSubIndex == 0) {
						// end of turn: refresh own units and hand over to the enemy
						for (int k = 0; k < 50; ++k) {
							if (units[k][0] == 1 && units[k][10] == 0) {
								units[k][9] = 0;
							}
						}
						// The cursor and its cell are saved so the enemy turn can steer back to
						// them at its end.
						findUnitAtCursor();
						savedCursorX = cursorX;
						savedCursorY = cursorY;
						savedCellX = mapCellX;
						savedCellY = mapCellY;
						menuStep = 0;
						// Both flags start the curtain; the enemy logic runs once it has closed
						// and reopened.
						enemyTurn = true;
						curtainClosing = true;
						moveSubPhase = 0;
						moveTimer = 0;
						otherUnitIndex = 0;
						pressedKey = 8888;
					}

					if (menuSubIndex == 1) {
						subState = 7;
						pressedKey = 8888;
					}
					break;
				case KEY_DOWN:
					menuSubIndex = ++menuSubIndex % commandMenu[actionType].length;
					pressedKey = 8888;
					break;
				case KEY_UP:
					menuSubIndex = (--menuSubIndex + commandMenu[actionType].length) % commandMenu[actionType].length;
					pressedKey = 8888;
					break;
				default:
					break;
				}
				break;

			case 0:
				showMoveMarks = true;
				actionType = 0;
				handleCursorKeys();
				switch (pressedKey) {
				case KEY_SELECT:
				case KEY_FIVE:
					// markTargets(0) sets actionType to 1 when an enemy stands next to the unit,
					// and the command bar opens; types 0 and 1 get the row with tactic. With no
					// adjacent enemy the unit goes straight to picking a destination.
					if (selectedUnit >= 0 && units[selectedUnit][9] == 0
							&& units[selectedUnit][10] == 0) {
						markTargets(0);
						if (actionType == 1) {
							if (units[selectedUnit][1] == 0
									|| units[selectedUnit][1] == 1) {
								actionType = 4;
								skillOrigin = 3;
							}
							menuStep++;
							menuSubIndex = 0;
						} else {
							markMoveRange();
							pressedKey = 8888;
							menuStep = 0;
							battlePhase++;
						}
						pressedKey = 8888;
					} else {
						// Selecting an empty cell, an enemy or a unit that already acted opens the
						// end-turn menu.
						menuStep = -1;
						menuSubIndex = 0;
					}
					pressedKey = 8888;
					break;
				default:
					break;
				}
				break;
			// Command bar at y 20: the highlighted command's name on the left and an icon per
			// command from x 60, 24 px apart, with an orange square behind the highlighted one.
			case 1:
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 20, screenWidth, 20);
				g.setColor(0xffffff);
				g.drawString(commandMenu[actionType][menuSubIndex], 10, 22, ANCHOR_TOP_LEFT);
				g.setColor(0xFF9F3F);
				g.fillRect(60 + (24 * menuSubIndex), 20, 20, 20);
				for (int i = 0; i < commandIcons[actionType].length; ++i) {
					drawAligned(g, 60 + (24 * i), 20, listImage,
							commandIcons[actionType][i] * 20, 0, 20, 20, ANCHOR_TOP_LEFT);
				}
				switch (pressedKey) {
				// Closes the bar; the target marks set when it opened are cleared.
				case KEY_FIRE:
					clearTargetMarks();
					menuStep = 0;
					pressedKey = 8888;
					break;
				case KEY_SELECT:
				case KEY_FIVE:
					// Row 1 positions: 0 attack, 1 move, 2 rest, 3 items. The attack range is
					// taken from the cursor cell, which here is the unit's own.
					if (actionType == 1) {
						if (menuSubIndex == 0) {
							clearTargetMarks();
							markTargets(1);
							battlePhase = 4;
							menuSubIndex = 0;
						}
						if (menuSubIndex == 1 && selectedUnit >= 0) {
							markMoveRange();
							pressedKey = 8888;
							menuStep = 0;
							battlePhase++;
						}
						if (menuSubIndex == 2) {
							units[selectedUnit][9] = 1;
							battlePhase = 0;
							menuStep = 0;
						}
						if (menuSubIndex == 3) {
							subState = 2;
						}
					}
					// Row 4 positions: 0 attack, 1 tactic, 2 move, 3 rest, 4 items. The tactic
					// list returns to phase 0, and skillOrigin 3 set earlier measures range from
					// the unit's stored cell.
					if (actionType == 4) {
						if (menuSubIndex == 0) {
							clearTargetMarks();
							markTargets(1);
							battlePhase = 4;
							menuSubIndex = 0;
						}
						if (menuSubIndex == 1) {
							skillReturnPhase = battlePhase;
							battlePhase = 5;
							skillOrigin = 4;
							menuSubIndex = 0;
						}
						if (menuSubIndex == 2 && selectedUnit >= 0) {
							markMoveRange();
							pressedKey = 8888;
							menuStep = 0;
							battlePhase++;
						}
						if (menuSubIndex == 3) {
							units[selectedUnit][9] = 1;
							battlePhase = 0;
							menuStep = 0;
						}
						if (menuSubIndex == 4) {
							subState = 2;
						}
					}
					pressedKey = 8888;
					break;
				case KEY_RIGHT:
					menuSubIndex = ++menuSubIndex % commandMenu[actionType].length;
					pressedKey = 8888;
					break;
				case KEY_LEFT:
					menuSubIndex = (--menuSubIndex + commandMenu[actionType].length) % commandMenu[actionType].length;
					pressedKey = 8888;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		// Destination choice: the cursor walks over the map with the move marks shown; fire
		// returns the cursor to the unit's stored cell and goes back to phase 0.
		case 1:
			showMoveMarks = true;
			handleCursorKeys();

			switch (pressedKey) {
			case KEY_FIRE:
				cursorX = units[activeUnit][7] * 16 - cameraX;
				cursorY = units[activeUnit][8] * 16 - cameraY;
				mapCellX = units[activeUnit][7];
				mapCellY = units[activeUnit][8];
				clearSelection();
				findUnitAtCursor();
				clearTargetMarks();
				battlePhase = 0;
				menuStep = 0;
				pressedKey = 8888;
				break;
			case KEY_SELECT:
			case KEY_FIVE:
				// A destination is accepted only on a move mark, that is a cell the unit may
				// reach, which is empty or holds the unit itself.
				if (selectedUnit == -1 || selectedUnit == activeUnit) {
					// moveMarks is scanned in full; only live rows matching the cursor cell count.
					for (int s = 0; s < 50; ++s) {
						if (moveMarks[s][0] == 1 && mapCellX == moveMarks[s][7]
								&& mapCellY == moveMarks[s][8]) {
							tgtCellX = units[activeUnit][7];
							tgtCellY = units[activeUnit][8];
							battlePhase++;
						}
					}
				}
				pressedKey = 8888;
				break;
			default:
				break;
			}
			break;
		// Example: a unit at (26, 7) sent to (30, 9) is drawn at (28, 8) on the first frame and at
		// (30, 9) on the second, and the third frame sees arrival and looks for targets. Columns
		// change by 2 and rows by 1, and the row direction sets the final facing when both change.
		case 2:
			// walk the unit step by step to the chosen cell
			actionType = 2;
			// On arrival, targets are searched from the cursor cell: none leaves row 2, any gives
			// row 3, or row 5 for types 0 and 1, whose tactic range then counts from the cursor
			// (skillOrigin 4).
			if (tgtCellX == mapCellX && tgtCellY == mapCellY) {
				clearTargetMarks();
				markTargets(1);
				if (actionType == 1) {
					actionType = 3;
					if (units[activeUnit][1] == 0 || units[activeUnit][1] == 1) {
						actionType = 5;
						skillOrigin = 4;
					}
				}
				battlePhase++;
				menuSubIndex = 0;
				break;
			}
			// Facing values: 0 toward lower columns, 1 higher columns, 2 lower rows, 3 higher
			// rows.
			if (tgtCellX > mapCellX) {
				tgtCellX -= 2;
				units[activeUnit][4] = 0;
			}
			if (tgtCellX < mapCellX) {
				tgtCellX += 2;
				units[activeUnit][4] = 1;
			}
			if (tgtCellY > mapCellY) {
				tgtCellY--;
				units[activeUnit][4] = 2;
			}
			if (tgtCellY < mapCellY) {
				tgtCellY++;
				units[activeUnit][4] = 3;
			}
			// Same cell-to-screen rule as addUnit: (column - 2) * 16 - cameraX and (row - 1) * 16
			// - cameraY.
			units[activeUnit][2] = (short) ((tgtCellX - 2) * 16 - cameraX);
			units[activeUnit][3] = (short) ((tgtCellY - 1) * 16 - cameraY);
			break;
		// Command after moving. Fire cancels the move: the sprite returns to the stored cell and
		// phase 1 offers a destination again, with the cursor left where it is.
		case 3:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 20, screenWidth, 20);
			g.setColor(0xffffff);
			g.drawString(commandMenu[actionType][menuSubIndex], 10, 22, ANCHOR_TOP_LEFT);
			g.setColor(0xFF9F3F);
			g.fillRect(60 + (24 * menuSubIndex), 20, 20, 20);
			for (int i = 0; i < commandIcons[actionType].length; ++i) {
				drawAligned(g, 60 + (24 * i), 20, listImage,
						commandIcons[actionType][i] * 20, 0, 20, 20, ANCHOR_TOP_LEFT);
			}

			showMoveMarks = false;
			switch (pressedKey) {
			case KEY_FIRE:
				units[activeUnit][2] = (short) ((units[activeUnit][7] - 2) * 16 - cameraX);
				units[activeUnit][3] = (short) ((units[activeUnit][8] - 1) * 16 - cameraY);
				battlePhase = 1;
				findUnitAtCursor();
				pressedKey = 8888;
				break;
			case KEY_SELECT:
			case KEY_FIVE:
				// Row 2: 0 rest, 1 items. Resting commits the cursor cell as the unit's cell and
				// ends its action.
				if (actionType == 2) {
					if (menuSubIndex == 0) {
						units[activeUnit][9] = 1;
						units[activeUnit][7] = mapCellX;
						units[activeUnit][8] = mapCellY;
						clearSelection();
						clearTargetMarks();
						battlePhase = 0;
						menuStep = 0;
					}
					if (menuSubIndex == 1) {
						subState = 2;
					}
				}
				// Row 3: 0 attack, 1 rest, 2 items.
				if (actionType == 3) {
					if (menuSubIndex == 0) {
						scanIndex = 0;
						battlePhase++;
						menuStep = 0;
						// The first target flagged by markTargets becomes the initial selection.
						while (scanIndex < 50) {
							if (targetMarks[scanIndex][0] == 1
									&& targetMarks[scanIndex][1] == 1) {
								targetX = targetMarks[scanIndex][2] * 16 - cameraX;
								targetY = targetMarks[scanIndex][3] * 16 - cameraY;
								break;
							}
							scanIndex++;
						}
					}
					if (menuSubIndex == 1) {
						units[activeUnit][9] = 1;
						units[activeUnit][7] = mapCellX;
						units[activeUnit][8] = mapCellY;
						clearSelection();
						clearTargetMarks();
						battlePhase = 0;
						menuStep = 0;
					}
					if (menuSubIndex == 2) {
						subState = 2;
					}
				}
				// Row 5: 0 attack, 1 tactic, 2 rest, 3 items.
				if (actionType == 5) {
					if (menuSubIndex == 0) {
						scanIndex = 0;
						battlePhase++;
						menuStep = 0;
						while (scanIndex < 50) {
							if (targetMarks[scanIndex][0] == 1
									&& targetMarks[scanIndex][1] == 1) {
								targetX = targetMarks[scanIndex][2] * 16 - cameraX;
								targetY = targetMarks[scanIndex][3] * 16 - cameraY;
								break;
							}
							scanIndex++;
						}
					}
					if (menuSubIndex == 1) {
						skillReturnPhase = battlePhase;
						battlePhase = 5;
						menuSubIndex = 0;
					}
					if (menuSubIndex == 2) {
						units[activeUnit][9] = 1;
						units[activeUnit][7] = mapCellX;
						units[activeUnit][8] = mapCellY;
						clearSelection();
						clearTargetMarks();
						battlePhase = 0;
						menuStep = 0;
					}
					if (menuSubIndex == 3) {
						subState = 2;
					}
				}
				pressedKey = 8888;
				break;
			case KEY_RIGHT:
				menuSubIndex = ++menuSubIndex % commandMenu[actionType].length;
				pressedKey = 8888;
				break;
			case KEY_LEFT:
				menuSubIndex = (--menuSubIndex + commandMenu[actionType].length) % commandMenu[actionType].length;
				pressedKey = 8888;
				break;
			default:
				break;
			}
			break;
		// Attack target choice with a ring on targetMarks[scanIndex]. Fire cancels the whole
		// action and puts the sprite back on its stored cell; select strikes; arrows step through
		// targets by way of menuStep 1 and 2.
		case 4:
			g.setClip(0, 0, screenWidth, screenHeight);
			showTargetMarks = true;
			// The ring is drawn 25 px left of and 15 px above the target's screen position.
			g.drawImage(selectCursorImage, targetX - 25, targetY - 15, ANCHOR_TOP_LEFT);
			switch (menuStep) {
			case 0:
				switch (pressedKey) {
				case KEY_FIRE:
					showTargetMarks = false;
					units[activeUnit][2] = (short) ((units[activeUnit][7] - 2) * 16 - cameraX);
					units[activeUnit][3] = (short) ((units[activeUnit][8] - 1) * 16 - cameraY);
					clearSelection();
					clearTargetMarks();
					battlePhase = 0;
					menuStep = 0;
					pressedKey = 8888;
					break;
				case KEY_SELECT:
				case KEY_FIVE:
					// Damage is the attacker's current attack, column 15, with no defence applied.
					// The floating number instead comes from unitStats, the type's base attack.
					units[targetMarks[scanIndex][4]][11] -= units[activeUnit][15];
					addUnitExp(activeUnit);
					units[activeUnit][7] = mapCellX;
					units[activeUnit][8] = mapCellY;
					units[activeUnit][9] = 1;
					// Type 1 uses explosion strip 1, every other type strip 0.
					if (units[activeUnit][1] != 1) {
						addEffect((short) 0, unitStats[units[activeUnit][1]][1],
								units[targetMarks[scanIndex][4]][2],
								units[targetMarks[scanIndex][4]][3]);
					} else {
						addEffect((short) 1, unitStats[units[activeUnit][1]][1],
								units[targetMarks[scanIndex][4]][2],
								units[targetMarks[scanIndex][4]][3]);
					}
					showTargetMarks = false;
					clearSelection();
					clearTargetMarks();
					battlePhase = 0;
					menuStep = 0;
					pressedKey = 8888;
					break;
				// The arrow keys are not cleared here, so a held key keeps stepping through
				// targets every other frame.
				case KEY_RIGHT:
				case KEY_DOWN:
					menuStep++;
					break;
				case KEY_LEFT:
				case KEY_UP:
					menuStep += 2;
					break;
				default:
					break;
				}
				break;
			// Next target with wrap. Example: targets in slots 3 and 10 with slot 10 selected:
			// this frame searches 11 to 49, finds none and ends with scanIndex 50 and menuStep
			// still 1; the next frame wraps to 0 and finds slot 3.
			case 1:
				if (scanIndex++ >= 50) {
					scanIndex = 0;
				}
				while (scanIndex < 50) {
					if (targetMarks[scanIndex][0] == 1
							&& targetMarks[scanIndex][1] == 1) {
						targetX = targetMarks[scanIndex][2] * 16 - cameraX;
						targetY = targetMarks[scanIndex][3] * 16 - cameraY;
						menuStep = 0;
						break;
					}
					scanIndex++;
				}
				break;
			// Previous target: steps back and wraps from below 0 to 49, taking a second frame when
			// the search runs past slot 0.
			case 2:
				scanIndex--;
				if (scanIndex <= -1) {
					scanIndex = 49;
				}
				while (scanIndex >= 0) {
					if (targetMarks[scanIndex][0] == 1
							&& targetMarks[scanIndex][1] == 1) {
						targetX = targetMarks[scanIndex][2] * 16 - cameraX;
						targetY = targetMarks[scanIndex][3] * 16 - cameraY;
						menuStep = 0;
						break;
					}
					scanIndex--;
				}
				break;
			default:
				break;
			}
			break;
		// Tactic list over a description box: the names for the active unit's type, the
		// highlighted one red with its description below. Fire returns to skillReturnPhase.
		case 5:
			g.setColor(0);
			g.fillRect(48, 10, 80, 100);
			g.fillRect(10, 113, 156, 45);
			drawBorderBox(g, 48, 10, 80, 100);
			drawBorderBox(g, 10, 113, 156, 45);
			for (loopIdx = 0; loopIdx < skillNames[units[activeUnit][1]].length; loopIdx++) {
				g.setColor(0xffffff);
				if (loopIdx == menuSubIndex) {
					g.drawString(skillDescs[units[activeUnit][1]][loopIdx],
							15, 125, ANCHOR_TOP_LEFT);
					g.setColor(0xff0000);
				}
				g.drawString(skillNames[units[activeUnit][1]][loopIdx], 60, 20
						+ (loopIdx * 18), ANCHOR_TOP_LEFT);
			}
			switch (pressedKey) {
			case KEY_FIRE:
				battlePhase = skillReturnPhase;
				menuSubIndex = 0;
				pressedKey = 8888;
				break;
			case KEY_SELECT:
			case KEY_FIVE:
				// Type 0 offers kinds 0 and 1, and type 1 offers kinds 2, 3 and 4. hitArea
				// picks the row of areaOffset. skillOrigin, 3 before moving and 4 after,
				// measures the range from the stored cell or from the cursor.
				if (units[activeUnit][1] == 0) {
					if (menuSubIndex == 0) {
						attackKind = 0;
						hitArea = 0;
					}
					if (menuSubIndex == 1) {
						attackKind = 1;
						hitArea = 1;
					}
				}
				if (units[activeUnit][1] == 1) {
					if (menuSubIndex == 0) {
						attackKind = 2;
						hitArea = 1;
					}
					if (menuSubIndex == 1) {
						attackKind = 3;
						hitArea = 0;
					}
					if (menuSubIndex == 2) {
						attackKind = 4;
						hitArea = 1;
					}
				}

				System.out.println(attackKind + "|" + skillOrigin);
				// Marks the chosen tactic's range and selects the first flagged target; if none is
				// flagged, targetX and targetY keep their last values.
				clearTargetMarks();
				markTargets(skillOrigin);
				scanIndex = 0;
				while (scanIndex < 50) {
					if (targetMarks[scanIndex][0] == 1
							&& targetMarks[scanIndex][1] == 1) {
						targetX = targetMarks[scanIndex][2] * 16 - cameraX;
						targetY = targetMarks[scanIndex][3] * 16 - cameraY;
						break;
					}
					scanIndex++;
				}
				// Phase 6 picks the target.
				battlePhase = 6;
				menuStep = 0;
				pressedKey = 8888;
				break;
			case KEY_DOWN:
				menuSubIndex = ++menuSubIndex % skillNames[units[activeUnit][1]].length;
				pressedKey = 8888;
				break;
			case KEY_UP:
				menuSubIndex = (--menuSubIndex + skillNames[units[activeUnit][1]].length) % skillNames[units[activeUnit][1]].length;
				pressedKey = 8888;
				break;
			default:
				break;
			}
			break;
		// Tactic target choice; fire here and in menuStep 1 and 2 returns to the tactic list.
		case 6:
			switch (menuStep) {
			case 0:
				showTargetMarks = true;
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(selectCursorImage, targetX - 25, targetY - 15, ANCHOR_TOP_LEFT);
				switch (pressedKey) {
				case KEY_FIRE:
					clearTargetMarks();
					showTargetMarks = false;
					battlePhase = 5;
					pressedKey = 8888;
					break;
				case KEY_SELECT:
				case KEY_FIVE:
					// enemyMarks is reused to hold the hit area around the chosen target.
					clearEnemyMarks();
					for (int i = 0; i < areaOffsetX[hitArea].length; ++i) {
						addEnemyMark(targetMarks[scanIndex][2] + areaOffsetX[hitArea][i],
								targetMarks[scanIndex][3] + areaOffsetY[hitArea][i]);
					}
					// Offensive kinds 0 to 2 hit live units of a side other than 0 on the area
					// cells. Each hit costs 40 mana while any is left and deals the caster's
					// attack. Example: with 100 mana the first hit leaves 60, the second 20, the
					// third 0 after clamping, and a fourth unit is not hit.
					if (attackKind != 3 && attackKind != 4) {
						for (int inner = 0; inner < 50; ++inner) {
							if (enemyMarks[inner][0] == 1) {
								for (int other = 0; other < 50; ++other) {
									if (units[other][0] == 1
											&& units[other][7] == enemyMarks[inner][2]
											&& units[other][8] == enemyMarks[inner][3]
											&& units[other][10] != 0
											&& units[activeUnit][13] > 0) {
										// Effect kind attackKind + 2 gives explosion strips 2 and
										// 3 for kinds 0 and 1 and a ring effect for kind 2.
										units[activeUnit][13] -= 40;
										if (units[activeUnit][13] < 0) {
											units[activeUnit][13] = 0;
										}
										units[other][11] -= units[activeUnit][15];
										addEffect((short) (attackKind + 2),
												unitStats[units[activeUnit][1]][1],
												units[other][2], units[other][3]);
									}
								}
							}
						}
					}
					if (attackKind == 3 || attackKind == 4) {
						for (int inner = 0; inner < 50; ++inner) {
							if (enemyMarks[inner][0] == 1) {
								for (int other = 0; other < 50; ++other) {
									if (units[other][0] == 1
											&& units[other][7] == enemyMarks[inner][2]
											&& units[other][8] == enemyMarks[inner][3]
											&& units[other][10] == 0) {
										// Supporting kinds add 40 life, clamped to max, at 40 mana
										// per target. The ring effect and ringTimer 7 are set
										// even when no mana is left.
										if (units[activeUnit][13] > 0) {
											units[activeUnit][13] -= 40;
											units[other][11] += 40;
											if (units[activeUnit][13] < 0) {
												units[activeUnit][13] = 0;
											}
											if (units[other][11] > units[other][12]) {
												units[other][11] = units[other][12];
											}
										}
										addEffect((short) (attackKind + 2), (short) 0,
												units[other][2], units[other][3]);
										ringTimer = 7;
										System.out.println("do");
									}
								}
							}
						}
					}
					// The action then ends as an attack does: experience, commit of the cursor
					// cell and the acted flag, and all marks cleared.
					clearEnemyMarks();
					addUnitExp(activeUnit);
					units[activeUnit][7] = mapCellX;
					units[activeUnit][8] = mapCellY;
					units[activeUnit][9] = 1;
					showTargetMarks = false;
					clearSelection();
					clearTargetMarks();
					battlePhase = 0;
					menuStep = 0;
					pressedKey = 8888;
					break;
				case KEY_RIGHT:
				case KEY_DOWN:
					menuStep = 1;
					pressedKey = 8888;
					break;
				case KEY_LEFT:
				case KEY_UP:
					menuStep = 2;
					pressedKey = 8888;
					break;
				default:
					break;
				}
				break;
			// Target stepping works as in phase 4, with fire still leading back to the tactic
			// list.
			case 1:
				if (scanIndex++ >= 50) {
					scanIndex = 0;
				}
				while (scanIndex < 50) {
					if (targetMarks[scanIndex][0] == 1
							&& targetMarks[scanIndex][1] == 1) {
						targetX = targetMarks[scanIndex][2] * 16 - cameraX;
						targetY = targetMarks[scanIndex][3] * 16 - cameraY;
						menuStep = 0;
						break;
					}
					scanIndex++;
				}
				switch (pressedKey) {
				case KEY_FIRE:
					clearTargetMarks();
					showTargetMarks = false;
					battlePhase = 5;
					pressedKey = 8888;
					break;
				default:
					break;
				}
				break;
			case 2:
				scanIndex--;
				if (scanIndex <= -1) {
					scanIndex = 49;
				}
				while (scanIndex >= 0) {
					if (targetMarks[scanIndex][0] == 1
							&& targetMarks[scanIndex][1] == 1) {
						targetX = targetMarks[scanIndex][2] * 16 - cameraX;
						targetY = targetMarks[scanIndex][3] * 16 - cameraY;
						menuStep = 0;
						break;
					}
					scanIndex--;
				}
				switch (pressedKey) {
				case KEY_FIRE:
					clearTargetMarks();
					showTargetMarks = false;
					battlePhase = 5;
					pressedKey = 8888;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Battle cursor: a 59 x 31 frame of the arm sheet chosen by animFrame, drawn 42 px left of and
	 * 10 px above cursorX and cursorY.
	 */
	private void drawSlash(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		drawAligned(g, cursorX - 10 - 32, cursorY - 10, weaponImage, animFrame * 59, 0, 59, 31, ANCHOR_TOP_LEFT);
	}

	// enemy turn: each enemy walks towards the leader and attacks what it can reach
	private void drawEnemyTurn(Graphics g) {
		// Steps: 0 finds the next enemy slot, -1 glides the cursor to it, 1 marks its move range,
		// 2 collects free cells, 3 moves it to the one closest to unit slot 0, 4 attacks, 5 clears
		// marks and returns to 0. After the last slot, -2 glides the cursor home.
		switch (moveSubPhase) {
		// When the cursor is home, the saved cell is restored so the player's selection is found
		// again, and curtainClosing plays the curtain once more.
		case -2:
			if (cursorX == savedCellX * 16 - cameraX
					&& cursorY == savedCellY * 16 - cameraY) {
				repeatTimer = 0;
				enemyTurn = false;
				curtainClosing = true;
				mapCellX = savedCellX;
				mapCellY = savedCellY;
				findUnitAtCursor();
				break;
			}
			// repeatTimer 1 lets moveCursor shift the cursor and camera by 4 px per call without
			// changing mapCellX and mapCellY; three calls per axis give up to 12 px per frame.
			repeatTimer = 1;
			for (int i = 0; i < 3; ++i) {
				if (cursorX > savedCellX * 16 - cameraX) {
					moveCursor((byte) 4, 1);
				}
				if (cursorX < savedCellX * 16 - cameraX) {
					moveCursor((byte) 4, 0);
				}
				if (cursorY > savedCellY * 16 - cameraY) {
					moveCursor((byte) 4, 2);
				}
				if (cursorY < savedCellY * 16 - cameraY) {
					moveCursor((byte) 4, 3);
				}
			}
			break;
		// Glides to the enemy's cell the same way before its move.
		case -1:
			if (cursorX == units[otherUnitIndex][7] * 16 - cameraX
					&& cursorY == units[otherUnitIndex][8] * 16 - cameraY) {
				repeatTimer = 0;
				moveSubPhase = 1;
				break;
			}
			repeatTimer = 1;
			for (int i = 0; i < 3; ++i) {
				if (cursorX > units[otherUnitIndex][7] * 16 - cameraX) {
					moveCursor((byte) 4, 1);
				}
				if (cursorX < units[otherUnitIndex][7] * 16 - cameraX) {
					moveCursor((byte) 4, 0);
				}
				if (cursorY > units[otherUnitIndex][8] * 16 - cameraY) {
					moveCursor((byte) 4, 2);
				}
				if (cursorY < units[otherUnitIndex][8] * 16 - cameraY) {
					moveCursor((byte) 4, 3);
				}
			}
			break;
		case 0:
			// Each frame increments otherUnitIndex and then tests that slot; a live unit of a side
			// other than 0 starts its move, otherwise the next frame tries the next slot. Once the
			// test before incrementing sees 50, the turn winds down through -2.
			if (otherUnitIndex++ < 50) {
				for (int unitIdx = otherUnitIndex; unitIdx < 50; unitIdx++) {
					if (units[otherUnitIndex][10] != 0 && units[otherUnitIndex][0] == 1) {
						waitingSelection = true;
						drawIndex = 0;
						moveSubPhase = -1;
						return;
					}
				}
				return;
			}
			moveSubPhase = -2;
			break;
		case 1:
			System.out.println(otherUnitIndex);
			clearEnemyMarks();
			// markMoveRange works from selectedUnit and sets activeUnit, so the enemy reuses the
			// player's movement marking.
			selectedUnit = otherUnitIndex;
			// selectedUnit now holds the enemy's slot; findUnitAtCursor at the end of the enemy
			// turn restores the player's.
			markMoveRange();
			moveSubPhase++;
			break;
		case 2:
			// The walk stops at the first slot of moveMarks that is not live. Cells already
			// recorded for some unit slot are skipped; the rest become candidates in enemyMarks.
			while (moveMarks[drawIndex][0] == 1) {
				// Each candidate cell is also shown with the attack cursor for this frame.
				g.drawImage(attackCursorImage, moveMarks[drawIndex][2] - 10 - 34,
						moveMarks[drawIndex][3] - 10, ANCHOR_TOP_LEFT);
				for (int i = 0; i < 50; ++i) {
					cellTaken = false;
					if (units[i][7] == moveMarks[drawIndex][7]
							&& units[i][8] == moveMarks[drawIndex][8]) {
						cellTaken = true;
						break;
					}
				}
				if (!cellTaken) {
					addEnemyMark(moveMarks[drawIndex][7], moveMarks[drawIndex][8]);
				}
				drawIndex++;
			}
			moveSubPhase = 3;
			break;
		case 3: {
			int minIndex = 0;
			// Distance is in cells: column difference plus row difference, both absolute, to unit
			// slot 0. Example: a candidate at (30, 10) with slot 0 at (28, 8) scores 4. The strict
			// < keeps the first of equal minima.
			for (int i = 0; i < 50; ++i) {
				if (enemyMarks[i][0] == 1) {
					enemyMarks[i][4] = (short) (Math.abs(enemyMarks[i][2] - units[0][7])
							+ Math.abs(enemyMarks[i][3] - units[0][8]));
				}
			}
			short minDistance = enemyMarks[0][4];
			for (int i = 0; i < 50; ++i) {
				if (enemyMarks[i][0] == 1 && enemyMarks[i][4] < minDistance) {
					minDistance = enemyMarks[i][4];
					minIndex = i;
					System.out.println("key" + i);
				}
			}
			// With no free cell in reach the enemy stays where it is.
			if (enemyMarks[minIndex][0] == 0) {
				moveSubPhase = 4;
				break;
			}
			// The move is immediate: the cell and screen position are set in one frame, with no
			// walk.
			units[otherUnitIndex][7] = enemyMarks[minIndex][2];
			units[otherUnitIndex][8] = enemyMarks[minIndex][3];
			units[otherUnitIndex][2] = (short) ((enemyMarks[minIndex][2] - 2) * 16 - cameraX);
			units[otherUnitIndex][3] = (short) ((enemyMarks[minIndex][3] - 1) * 16 - cameraY);
			moveSubPhase = 4;
			break;
		}
		case 4: {
			// markTargets(2) flags side-0 units on cells next to this enemy, and only the first
			// one found is hit. Damage is the enemy's current attack, with no defence applied.
			markTargets(2);
			int i = 0;
			while (i < 50) {
				if (targetMarks[i][0] != 1 || targetMarks[i][1] != 1) {
					i++;
					continue;
				}
				addEffect((short) 0, unitStats[units[otherUnitIndex][1]][1],
						units[targetMarks[i][4]][2], units[targetMarks[i][4]][3]);
				units[targetMarks[i][4]][11] -= units[otherUnitIndex][15];
				addUnitExp(otherUnitIndex);
				System.out.println("att" + targetMarks[i][2] + "|" + targetMarks[i][3]);
				break;
			}
			moveSubPhase = 5;
			break;
		}
		// clearSelection also resets activeUnit, which markTargets(2) had set to this enemy.
		case 5:
			clearSelection();
			clearTargetMarks();
			moveSubPhase = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Directions: 0 right, 1 left, 2 up, 3 down. The camera scrolls instead of the cursor when the
	 * cursor is past the middle band and the map extends far enough; otherwise the cursor moves
	 * within the screen. The cell changes by stepSize >> 2 only on a frame where repeatTimer is 0:
	 * 8 px gives 2 columns, 4 px gives 1 row.
	 */
	private void moveCursor(byte stepSize, int direction) {
		moveStep = stepSize;
		switch (direction) {
		case 0:
			// Example: mapWidth 60 and cameraX 320 give (60 - 3) * 16 - 320 = 592, at least the
			// 176-px width, so moving right scrolls.
			if (cursorX > 88 && (mapWidth - 1 - 2) * 16 - cameraX >= screenWidth) {
				scrollCamera(0);
			} else if (cursorX < 155) {
				cursorX += moveStep;
			}
			// The enemy turn's repeatTimer of 1 keeps this false, so only pixels move then.
			if (repeatTimer == 0) {
				mapCellX += stepSize >> 2;
				findUnitAtCursor();
			}
			break;
		case 1:
			if (cursorX < 80 && cameraX > 4) {
				scrollCamera(1);
			} else if (cursorX > 0) {
				cursorX -= moveStep;
			}
			if (repeatTimer == 0) {
				mapCellX -= stepSize >> 2;
				findUnitAtCursor();
			}
			break;
		case 2:
			if (cursorY < 80 && cameraY > 2) {
				scrollCamera(2);
			} else if (cursorY > 0) {
				cursorY -= moveStep;
			}
			if (repeatTimer == 0) {
				mapCellY -= stepSize >> 2;
				findUnitAtCursor();
			}
			break;
		case 3:
			if (cursorY > 92 && mapHeight * 16 - cameraY >= screenHeight) {
				scrollCamera(3);
			} else if (cursorY < screenHeight - 4) {
				cursorY += moveStep;
			}
			if (repeatTimer == 0) {
				mapCellY += stepSize >> 2;
				findUnitAtCursor();
			}
			break;
		default:
			break;
		}
	}

	// the map is isometric: each key moves the cursor diagonally over four frames
	private void handleCursorKeys() {
		// Starts a four-frame walk only when none is in progress; the key is not cleared, so
		// holding it chains walks.
		switch (pressedKey) {
		case KEY_RIGHT:
			if (repeatTimer == 0) {
				repeatTimer = 4;
				repeatKey = KEY_RIGHT;
			}
			break;
		case KEY_LEFT:
			if (repeatTimer == 0) {
				repeatTimer = 4;
				repeatKey = KEY_LEFT;
			}
			break;
		case KEY_DOWN:
			if (repeatTimer == 0) {
				repeatTimer = 4;
				repeatKey = KEY_DOWN;
			}
			break;
		case KEY_UP:
			if (repeatTimer == 0) {
				repeatTimer = 4;
				repeatKey = KEY_UP;
			}
			break;
		default:
			break;
		}

		// Trace of a right press: repeatTimer becomes 4 and at once 3, and the walk runs on frames
		// with 3, 2, 1 and 0 left. Each frame moves 8 px across and 4 px down, 32 by 16 in all,
		// and only the frame that reaches 0 changes the cell, by 2 columns and 1 row, matching the
		// move offsets.
		if (repeatTimer > 0) {
			--repeatTimer;
			switch (repeatKey) {
			// Each direction probes a point ahead of the cursor on every frame of the walk; right
			// and up step to higher columns, left and down to lower ones.
			case KEY_RIGHT:
				if (isWalkable(cursorX + 32, cursorY + 16)) {
					moveCursor((byte) 8, 0);
					moveCursor((byte) 4, 3);
				}
				break;
			case KEY_LEFT:
				if (isWalkable(cursorX - 24, cursorY - 12)) {
					moveCursor((byte) 8, 1);
					moveCursor((byte) 4, 2);
				}
				break;
			case KEY_DOWN:
				if (isWalkable(cursorX - 32, cursorY + 16)) {
					moveCursor((byte) 8, 1);
					moveCursor((byte) 4, 3);
				}
				break;
			case KEY_UP:
				if (isWalkable(cursorX + 32, cursorY - 16)) {
					moveCursor((byte) 8, 0);
					moveCursor((byte) 4, 2);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Picks the first live unit on the cursor cell. Any live unit elsewhere sets selectedUnit to
	 * -1 on the way, so with no match the result is -1, but when no unit is live the old value
	 * stays.
	 */
	private void findUnitAtCursor() {
		for (int i = 0; i < 50; ++i) {
			if (units[i][0] == 1) {
				if (units[i][7] == mapCellX && units[i][8] == mapCellY) {
					selectedUnit = i;
					return;
				}
				selectedUnit = -1;
			}
		}
	}

	/**
	 * Makes the selected unit active and marks each cell of its moveOffset row whose terrain is
	 * non-zero; these are the cells it may move to.
	 */
	private void markMoveRange() {
		if (selectedUnit >= 0) {
			activeUnit = selectedUnit;
			// Occupied cells are still marked; phase 1 refuses a destination holding another unit.
			for (loopIdx = 0; loopIdx < moveOffsetX[units[activeUnit][1]].length; loopIdx++) {
				if (terrainMap[units[activeUnit][7] + moveOffsetX[units[activeUnit][1]][loopIdx]][units[activeUnit][8]
						+ moveOffsetY[units[activeUnit][1]][loopIdx]] != 0) {
					addMoveMark(units[activeUnit][7] + moveOffsetX[units[activeUnit][1]][loopIdx],
							units[activeUnit][8] + moveOffsetY[units[activeUnit][1]][loopIdx]);
				}
			}
		}
	}

	/**
	 * Takes the first free row of 50; when all are live the mark is dropped. Columns 2 and 3 hold
	 * x * 16 - cameraX and y * 16 - cameraY, without the offsets addUnit applies.
	 */
	private void addMoveMark(int x, int y) {
		int i = 0;
		while (i < 50) {
			if (moveMarks[i][0] != 0) {
				i++;
				continue;
			}
			moveMarks[i][0] = 1;
			moveMarks[i][1] = 1;
			moveMarks[i][2] = (short) (x * 16 - cameraX);
			moveMarks[i][3] = (short) (y * 16 - cameraY);
			moveMarks[i][4] = 1;
			moveMarks[i][5] = 0;
			moveMarks[i][6] = 0;
			moveMarks[i][7] = (short) x;
			moveMarks[i][8] = (short) y;
			moveMarks[i][9] = 0;
			break;
		}
	}

	/**
	 * Ends the current unit's selection: no active unit and no move marks. Target marks are
	 * cleared separately.
	 */
	private void clearSelection() {
		this.activeUnit = -1;
		for (int i = 0; i < 50; ++i) {
			moveMarks[i][0] = 0;
		}
	}

	/**
	 * Only marks roughly on screen are drawn, shifted 44 px left and 10 px up from their stored
	 * position.
	 */
	private void drawMoveMarks(Graphics g) {
		for (int i = 0; i < 50; ++i) {
			if (moveMarks[i][0] == 1 && moveMarks[i][2] >= -40 && moveMarks[i][2] <= 214
					&& moveMarks[i][3] > -32 && moveMarks[i][2] <= 214) {
				g.drawImage(cursorImage, moveMarks[i][2] - 10 - 34,
						moveMarks[i][3] - 10, ANCHOR_TOP_LEFT);
			}
		}
	}

	/**
	 * Converts the stored cells to screen positions at draw time, with the same shift as move
	 * marks.
	 */
	private void drawTargetMarks(Graphics g) {
		for (int i = 0; i < 50; ++i) {
			if (targetMarks[i][0] == 1 && targetMarks[i][2] >= -40 && targetMarks[i][2] <= 214
					&& targetMarks[i][3] > -32 && targetMarks[i][2] <= 214) {
				g.drawImage(attackCursorImage, targetMarks[i][2] * 16 - cameraX - 10 - 34,
						targetMarks[i][3] * 16 - cameraY - 10, ANCHOR_TOP_LEFT);
			}
		}
	}

	/**
	 * Fills targetMarks around a centre and flags the cells holding a unit of the wanted side,
	 * storing its slot in column 4 and setting actionType to 1 if any. Modes: 0 from the selected
	 * unit's cell, 1 from the cursor cell, 2 from enemy otherUnitIndex, 3 and 4 the tactic range
	 * from the stored or cursor cell. New marks add to existing ones, so callers clear first where
	 * needed.
	 */
	private void markTargets(int attackType) {
		if (attackType == 0) {
			activeUnit = selectedUnit;
			for (loopIdx = 0; loopIdx < attackOffsetX[units[activeUnit][1]].length; loopIdx++) {
				addTargetMark(units[activeUnit][7] + attackOffsetX[units[activeUnit][1]][loopIdx],
						units[activeUnit][8] + attackOffsetY[units[activeUnit][1]][loopIdx]);
			}
		}

		if (attackType == 1) {
			for (loopIdx = 0; loopIdx < attackOffsetX[units[activeUnit][1]].length; loopIdx++) {
				addTargetMark(mapCellX + attackOffsetX[units[activeUnit][1]][loopIdx],
						mapCellY + attackOffsetY[units[activeUnit][1]][loopIdx]);
			}
		}

		if (attackType == 2) {
			activeUnit = otherUnitIndex;
			for (loopIdx = 0; loopIdx < attackOffsetX[units[activeUnit][1]].length; loopIdx++) {
				addTargetMark(units[activeUnit][7] + attackOffsetX[units[activeUnit][1]][loopIdx],
						units[activeUnit][8] + attackOffsetY[units[activeUnit][1]][loopIdx]);
			}
		}

		// Player attacks look for units of sides other than 0; if two live units share a cell, the
		// later slot is stored.
		if (attackType == 0 || attackType == 1) {
			for (int inner = 0; inner < 50; ++inner) {
				for (int other = 0; other < 50; ++other) {
					if (targetMarks[inner][0] == 1
							&& targetMarks[inner][2] == units[other][7]
							&& targetMarks[inner][3] == units[other][8]
							&& units[other][10] != 0
							&& units[other][0] == 1) {
						targetMarks[inner][1] = 1;
						targetMarks[inner][4] = (short) other;
						actionType = 1;
						System.out.println(targetMarks[inner][2] + "|" + targetMarks[inner][3]);
					}
				}
			}
		}

		// Enemy attacks look for side 0.
		if (attackType == 2) {
			for (int inner = 0; inner < 50; ++inner) {
				for (int other = 0; other < 50; ++other) {
					if (targetMarks[inner][0] == 1
							&& targetMarks[inner][2] == units[other][7]
							&& targetMarks[inner][3] == units[other][8]
							&& units[other][10] == 0
							&& units[other][0] == 1) {
						targetMarks[inner][1] = 1;
						targetMarks[inner][4] = (short) other;
						actionType = 1;
						System.out.println(targetMarks[inner][2] + "|" + targetMarks[inner][3]);
					}
				}
			}
		}

		if (attackType == 3) {
			activeUnit = selectedUnit;
			for (loopIdx = 0; loopIdx < rangeOffsetX[attackKind].length; loopIdx++) {
				addTargetMark(units[activeUnit][7] + rangeOffsetX[attackKind][loopIdx],
						units[activeUnit][8] + rangeOffsetY[attackKind][loopIdx]);
			}
		}

		if (attackType == 4) {
			for (loopIdx = 0; loopIdx < rangeOffsetX[attackKind].length; loopIdx++) {
				addTargetMark(mapCellX + rangeOffsetX[attackKind][loopIdx],
						mapCellY + rangeOffsetY[attackKind][loopIdx]);
			}
		}

		if (attackType == 3 || attackType == 4) {
			if (attackKind != 3 && attackKind != 4) {
				for (int inner = 0; inner < 50; ++inner) {
					for (int other = 0; other < 50; ++other) {
						if (targetMarks[inner][0] == 1
								&& targetMarks[inner][2] == units[other][7]
								&& targetMarks[inner][3] == units[other][8]
								&& units[other][10] != 0
								&& units[other][0] == 1) {
							targetMarks[inner][1] = 1;
							targetMarks[inner][4] = (short) other;
							actionType = 1;
							System.out.println(targetMarks[inner][2] + "|" + targetMarks[inner][3]);
						}
					}
				}
			}

			// Supporting tactics flag side-0 units other than the caster.
			if (attackKind == 3 || attackKind == 4) {
				for (int inner = 0; inner < 50; ++inner) {
					for (int other = 0; other < 50; ++other) {
						if (targetMarks[inner][0] == 1
								&& targetMarks[inner][2] == units[other][7]
								&& targetMarks[inner][3] == units[other][8]
								&& units[other][10] == 0
								&& units[other][0] == 1
								&& activeUnit != other) {
							targetMarks[inner][1] = 1;
							targetMarks[inner][4] = (short) other;
							actionType = 1;
							System.out.println(targetMarks[inner][2] + "|" + targetMarks[inner][3]);
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike move marks, target marks hold map cells in columns 2/3.
	 */
	private void addTargetMark(int x, int y) {
		// Takes the first free row, as addMoveMark does, and leaves the flag in column 1 clear for
		// markTargets to set.
		int i = 0;
		while (i < 50) {
			if (targetMarks[i][0] != 0) {
				i++;
				continue;
			}
			targetMarks[i][0] = 1;
			targetMarks[i][1] = 0;
			targetMarks[i][2] = (short) x;
			targetMarks[i][3] = (short) y;
			targetMarks[i][4] = 0;
			break;
		}
	}

	private void clearTargetMarks() {
		for (int i = 0; i < 50; ++i) {
			targetMarks[i][0] = 0;
		}
	}

	/**
	 * First free row, with the distance zeroed until drawEnemyTurn computes it; dropped when all
	 * 50 are live.
	 */
	private void addEnemyMark(int x, int y) {
		int i = 0;
		while (i < 50) {
			if (enemyMarks[i][0] != 0) {
				i++;
				continue;
			}
			enemyMarks[i][0] = 1;
			enemyMarks[i][1] = 0;
			enemyMarks[i][2] = (short) x;
			enemyMarks[i][3] = (short) y;
			enemyMarks[i][4] = 0;
			break;
		}
	}

	private void clearEnemyMarks() {
		for (int i = 0; i < 50; ++i) {
			enemyMarks[i][0] = 0;
		}
	}

	/**
	 * Takes the first free of the 50 rows and drops the unit when all are live. Stats come from
	 * unitStats by type at level 1 with no experience, facing 1. Only units of a side other than 0
	 * count toward liveUnits.
	 */
	private void addUnit(int unitType, int x, int y, int unitSide, int unitKey) {
		int i = 0;
		while (i < 50) {
			if (units[i][0] != 0) {
				i++;
				continue;
			}
			units[i][0] = 1;
			units[i][1] = (short) unitType;
			// Example: cell (28, 8) with camera (320, 0) gives screen (26 * 16 - 320, 7 * 16) =
			// (96, 112).
			units[i][2] = (short) ((x - 2) * 16 - cameraX);
			units[i][3] = (short) ((y - 1) * 16 - cameraY);
			units[i][4] = 1;
			units[i][5] = 0;
			units[i][6] = 0;
			units[i][7] = (short) x;
			units[i][8] = (short) y;
			units[i][9] = 0;
			units[i][10] = (short) unitSide;
			units[i][11] = unitStats[unitType][0];
			units[i][12] = unitStats[unitType][0];
			units[i][13] = unitStats[unitType][2];
			units[i][14] = unitStats[unitType][2];
			units[i][15] = unitStats[unitType][1];
			units[i][16] = unitStats[unitType][3];
			units[i][17] = (short) unitKey;
			units[i][18] = 1;
			units[i][19] = 0;
			units[i][20] = 0;
			units[i][21] = 0;
			if (unitSide != 0) {
				++liveUnits;
			}
			break;
		}
	}

	/**
	 * Per frame: declares victory when no enemy is left, removes units whose life is 0 or less,
	 * draws the visible ones with their life number below, and applies any pending offset from
	 * columns 5 and 6 once.
	 */
	private void updateUnits(Graphics g) {
		if (liveUnits <= 0) {
			subState = 6;
		}
		for (int i = 0; i < 50; ++i) {
			if (units[i][0] != 1)
				continue;
			if (units[i][11] <= 0) {
				units[i][0] = 0;
				if (units[i][10] != 0) {
					--liveUnits;
					if (liveUnits <= 0) {
						subState = 6;
					}
				} else if (units[i][17] == 1) {
					// A dead side-0 leader ends the game.
					screenState = 4;
				}
			}
			if (units[i][2] >= -40 && units[i][2] <= 214
					&& units[i][3] > -32 && units[i][2] <= 214) {
				if (units[i][9] == 0) {
					// The sprite index is side * 10 + type, so side-1 types 2 to 6 use unitImages
					// 12 to 16 from loadBattleImages. Each strip holds one 32 x 39 frame per facing
					// value in column 4.
					drawAligned(g, units[i][2], units[i][3] - 10,
							unitImages[units[i][10] * 10 + units[i][1]], units[i][4] * 32, 0, 32,
							39, ANCHOR_TOP_LEFT);
				}
				// Units that have acted are drawn from the second sheet set.
				if (units[i][9] == 1) {
					drawAligned(g, units[i][2], units[i][3] - 10,
							unitBackImages[units[i][10] * 10 + units[i][1]], units[i][4] * 32, 0, 32,
							39, ANCHOR_TOP_LEFT);
				}

				// strType 1 uses the number strip that starts at '0'.
				drawSmallText(g, 1, "" + units[i][11], units[i][2] + 10, units[i][3] + 20);
			}
			units[i][2] = (short) (units[i][2] + units[i][5]);
			units[i][3] = (short) (units[i][3] + units[i][6]);
			units[i][5] = 0;
			units[i][6] = 0;
		}
	}

	/**
	 * Adds a tenth of current attack as experience and raises one level when the total reaches 10
	 * * (level + 1) * level; experience is not reset, so thresholds are cumulative. Example:
	 * attack 40 gives 4 per action and level 2 at 20, after 5 actions; then attack 42 still gives
	 * 4, and level 3 comes at 60. A level adds 5% to maximum life while it is below 900 (300 + 15
	 * = 315), 2 attack and 1 defence.
	 */
	private void addUnitExp(int index) {
		units[index][19] += units[index][15] / 10;
		if (units[index][19] >= 10 * (units[index][18] + 1) * units[index][18]) {
			if (units[index][12] < 900) {
				units[index][12] += units[index][12] / 20;
			}
			units[index][18]++;
			units[index][15] += 2;
			units[index][16]++;
		}
	}

	/**
	 * First free of 10 rows; extra figures are dropped.
	 */
	private void addSceneFigure(int type, int x, int y, int facing) {
		int j = 0;
		while (j < 10) {
			if (sceneFigures[j][0] != 0) {
				j++;
				continue;
			}
			sceneFigures[j][0] = 1;
			sceneFigures[j][1] = (short) type;
			sceneFigures[j][2] = (short) x;
			sceneFigures[j][3] = (short) y;
			sceneFigures[j][4] = (short) facing;
			break;
		}
	}

	/**
	 * Draws the live figures and, for each row, tests a 10 x 20 box at the figure's x + 10 against
	 * a same-size box at the cursor; the last overlapping figure sets selectedUnitType.
	 */
	private void drawSceneFigures(Graphics g) {
		cursorOnFigure = false;
		for (int i = 0; i < 10; ++i) {
			if (sceneFigures[i][0] == 1) {
				drawAligned(g, sceneFigures[i][2], sceneFigures[i][3] - 10,
						unitImages[sceneFigures[i][1]], sceneFigures[i][4] * 32, 0, 32,
						39, ANCHOR_TOP_LEFT);
			}

			if (rectsOverlap(sceneFigures[i][2] + 10, sceneFigures[i][3], 10, 20, cursorX, cursorY, 10, 20)) {
				cursorOnFigure = true;
				selectedUnitType = sceneFigures[i][1];
			}
		}
	}

	/**
	 * Takes the first free of 50 rows and shifts the position 8 px right and 10 px up from the
	 * unit's; the frame count starts at 0. Dropped when all are live.
	 */
	private void addEffect(short kind, short num, short x, short y) {
		int j = 0;
		while (j < 50) {
			if (effects[j][0] != 0) {
				j++;
				continue;
			}
			effects[j][0] = 1;
			effects[j][1] = kind;
			effects[j][2] = (short) (x + 8);
			effects[j][3] = (short) (y - 10);
			effects[j][4] = num;
			effects[j][5] = 0;
			break;
		}
	}

	/**
	 * Effect kinds: 0 to 3 are explosion strips, 4 to 6 ring effects drawn by drawOverlay, and
	 * 10 a floating damage number.
	 */
	private void updateEffects(Graphics g) {
		// Lowered before the rings are drawn.
		if (ringTimer > 0) {
			ringTimer--;
		}
		for (int j = 0; j < 50; ++j) {
			if (effects[j][0] == 1) {
				if (effects[j][1] < 4) {
					// Each frame is four shorts (x, y, width, height), so strip 1 with 28 values
					// has 7 frames and strips 0 and 3 with 24 have 6.
					short frameCount = (short) (effectFrames[effects[j][1]].length >> 2);
					short ulx = effectFrames[effects[j][1]][effects[j][5] * 4];
					short uly = effectFrames[effects[j][1]][effects[j][5] * 4 + 1];
					short frameWidth = effectFrames[effects[j][1]][effects[j][5] * 4 + 2];
					short frameHeight = effectFrames[effects[j][1]][effects[j][5] * 4 + 3];
					drawAligned(g, effects[j][2], effects[j][3], explodeImages[effects[j][1]],
							ulx, uly, frameWidth, frameHeight, ANCHOR_TOP_LEFT);
					if (effects[j][5]++ == frameCount - 1) {
						// explosion finished: show the damage number
						effects[j][0] = 0;
						// The slot is freed before addEffect runs, so the negated number may
						// land in this same slot.
						addEffect((short) 10, (short) -effects[j][4],
								(short) (effects[j][2] - 5),
								(short) (effects[j][3] + 5));
					}
				}
				// Rings end once ringTimer runs out.
				if (effects[j][1] >= 4 && effects[j][1] <= 6) {
					if (ringTimer <= 0) {
						effects[j][0] = 0;
					}
					drawOverlay(g, 1, effects[j][2], effects[j][3]);
				}

				if (effects[j][1] == 10) {
					drawSmallText(g, 0, "" + effects[j][4], effects[j][2], effects[j][3]);
					effects[j][3] -= 2;
					// A damage number lives 7 frames, its counter going 0 to 6, and rises 2 px per
					// frame, 14 px in all.
					if (effects[j][5]++ > 5) {
						effects[j][0] = 0;
					}
				}
			}
		}
	}

	/**
	 * Five elliptical arcs stacked vertically, ring 1 smallest and highest at 39 px above posY,
	 * down to ring 5, widest, at 8 px above. Arcs start at 120 degrees and sweep 300, leaving a
	 * 60-degree gap centred on the top.
	 */
	private void drawAuraRing(Graphics g, int typeIndex, int posX, int posY) {
		switch (typeIndex) {
		case 1:
			g.setColor(216, 255, 0);
			g.drawArc(posX + 10, posY - 39, 10, 3, 0, 360);
			g.drawArc(posX + 11, posY - 39, 9, 2, 0, 360);
			break;
		case 2:
			g.setColor(132, 255, 0);
			g.drawArc(posX + 5, posY - 34, 20, 7, 120, 300);
			g.drawArc(posX + 6, posY - 34, 18, 6, 120, 300);
			g.drawArc(posX + 7, posY - 34, 16, 5, 120, 300);
			break;
		case 3:
			g.setColor(2, 240, 2);
			g.drawArc(posX + 3, posY - 26, 24, 7, 120, 300);
			g.drawArc(posX + 4, posY - 26, 22, 6, 120, 300);
			g.drawArc(posX + 5, posY - 26, 20, 5, 120, 300);
			break;
		case 4:
			g.setColor(2, 240, 2);
			g.drawArc(posX + 1, posY - 17, 29, 8, 120, 300);
			g.drawArc(posX + 2, posY - 17, 27, 7, 120, 300);
			g.drawArc(posX + 3, posY - 17, 25, 6, 120, 300);
			break;
		case 5:
			g.setColor(29, 152, 0);
			g.drawArc(posX, posY - 8, 31, 8, 120, 300);
			g.drawArc(posX + 1, posY - 8, 29, 7, 120, 300);
			g.drawArc(posX + 2, posY - 7, 27, 5, 120, 300);
			break;
		default:
			break;
		}
	}

	/**
	 * Called once per frame with kind 0 from the battle and once per ring effect with kind 1 from
	 * updateEffects; x and y matter only for kind 1.
	 */
	private void drawOverlay(Graphics g, int kind, int x, int y) {
		// kind 0: turn-change curtain, kind 1: rising healing rings
		if (kind == 0 && curtainWidth > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			// Nine bars 20 px apart, each curtainWidth wide. At 20 or more they cover 180 px, the
			// full 176-px width.
			for (int i = 0; i < 9; i++) {
				g.fillRect(i * 20, 0, curtainWidth, screenHeight);
			}
		}

		if (kind == 1) {
			// Effects sit at the unit's position plus (8, -10), so these offsets put the rings'
			// base at the unit's x and 22 px below its y.
			int offsetX = -8;
			int offsetY = 32;

			// updateEffects decrements ringTimer before the rings are drawn, so after it is set
			// to 7 the rings show for values 6 to 1. The lit rings move from ring 1 (39 px above
			// the base) down to ring 5 (8 px above).
			if (ringTimer > 0) {
				switch (ringTimer) {
				case 0:
					drawAuraRing(g, 5, x + offsetX, y + offsetY);
					break;
				case 1:
					drawAuraRing(g, 5, x + offsetX, y + offsetY);
					drawAuraRing(g, 4, x + offsetX, y + offsetY);
					break;
				case 2:
					drawAuraRing(g, 5, x + offsetX, y + offsetY);
					drawAuraRing(g, 4, x + offsetX, y + offsetY);
					drawAuraRing(g, 3, x + offsetX, y + offsetY);
					break;
				case 3:
					drawAuraRing(g, 4, x + offsetX, y + offsetY);
					drawAuraRing(g, 3, x + offsetX, y + offsetY);
					drawAuraRing(g, 2, x + offsetX, y + offsetY);
					break;
				case 4:
					drawAuraRing(g, 3, x + offsetX, y + offsetY);
					drawAuraRing(g, 2, x + offsetX, y + offsetY);
					drawAuraRing(g, 1, x + offsetX, y + offsetY);
					break;
				case 5:
					drawAuraRing(g, 2, x + offsetX, y + offsetY);
					drawAuraRing(g, 1, x + offsetX, y + offsetY);
					break;
				case 6:
					drawAuraRing(g, 1, x + offsetX, y + offsetY);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Moves the camera by moveStep and shifts the screen positions of units, effects and
	 * move marks the opposite way, so they stay on their map cells.
	 */
	private void scrollCamera(int direction) {
		int deltaX = 0;
		int deltaY = 0;

		if (direction == 0) {
			deltaX = moveStep;
		}
		if (direction == 1) {
			deltaX = -moveStep;
		}
		if (direction == 2) {
			deltaY = -moveStep;
		}
		if (direction == 3) {
			deltaY = moveStep;
		}

		// cameraX and cameraY are shorts.
		cameraX += deltaX;
		cameraY += deltaY;

		// One loop covers all four 50-row tables; only live rows shift, and rows added later take
		// their position from the new camera.
		for (int j = 0; j < 50; ++j) {
			if (units[j][0] == 1) {
				units[j][2] -= deltaX;
				units[j][3] -= deltaY;
			}

			if (effects[j][0] == 1) {
				effects[j][2] = (short) (effects[j][2] - deltaX);
				effects[j][3] = (short) (effects[j][3] - deltaY);
			}

			if (moveMarks[j][0] == 1) {
				moveMarks[j][2] -= deltaX;
				moveMarks[j][3] -= deltaY;
			}
			if (targetMarks[j][0] == 1) {
				targetMarks[j][2] -= deltaX;
				targetMarks[j][3] -= deltaY;
			}
		}
	}
}
