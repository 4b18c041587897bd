/*
 * Runs a 128×128 puzzle game as a state machine keyed on the integer `state`, drawn by `paint` and
 * driven by `keyPressed`. `start()` launches `run()`, which ticks about every 100 ms: it advances
 * the timed screens, calls `updateGame` during play or `updateReplay` during playback, and
 * repaints. Screen changes go through loading state 10, where `current` names the screen to free
 * and `future` the screen to load. Progress (`unlockLevel`, `maxDay`, `unlocks`) is stored in the
 * record store "waterSave". Drop recordings go to "waterRecorder", one record per day, and the two
 * `smsState` bytes go to "sms". `WaterGrid` holds the board and receives this canvas when it is
 * built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class WaterCanvas extends Canvas implements Runnable
{
	/**
	 * Set to null in `quit` after `destroyApp` returns without an exception.
	 */
	private WaterMid midlet;
	/**
	 * Holds the game-loop thread. The loop is stopped by `stopped`, not by clearing this field.
	 */
	private Thread thread;
	/**
	 * Set by the Exit entry of the main menu. `run` then leaves its loop and calls `quit`.
	 */
	private boolean stopped = false;
	/**
	 * Screen code shared by `paint`, `keyPressed` and `run`. Examples: 5 title, 10 loading, 15 day
	 * card, 20 opening talk, 24 help picture, 25 to 27 assist menus, 28 chances, 30 play, 40
	 * failure, 45 clearing talk, 50 win, 60 menu, 70 pause, 80 and 81 playback, 82 save prompt, 90
	 * wait screen, 91 and 92 offer screens.
	 */
	public int state;
	/**
	 * Screen being left. Only the state-10 tick reads it, to decide what to free.
	 */
	private int current;
	/**
	 * Screen to enter after the state-10 tick. Each transition sets it together with `current` and
	 * `state = 10`.
	 */
	private int future;
	/**
	 * Zero-based day from 0 to 19. It indexes `TIME`, `CONVERSATION`, `CLEAR_CONVERSATION` and
	 * `unlocks`, and it reaches 20 only just before the win screen.
	 */
	private int day;
	/**
	 * Sub-screen of state 60: 0 is the main menu, 1 the story pages and 2 the day picker.
	 */
	private int menuScreen;
	/**
	 * Highlighted entry, shared across screens. The main menu uses 0 to 3, while the assist and
	 * offer screens use 5 to 8, so state 10 resets it to the right base when entering each screen.
	 */
	public int selection;
	/**
	 * Small proportional font, set at the start of every `paint`.
	 */
	public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Story pages of four lines each, shown in menu screen 1 and indexed by `page`. The counter
	 * prints as page+1 over the page count, for example 2/4.
	 */
	private final String[][] STORY_TEXT = {
		{ "背景故事：", "麻原省医院为了", "研究活性细菌，", "从省医学院调了" },
		{ "一个实习护士来", "协助工作。", "操作说明：", "数字键2 8 4 6" },
		{ "或者导航方向键", "控制滴管移动，", "5键或者导航键", "中键为滴培养液" },
		{ "左软键：", "确定/主菜单", "右软键：", "返回/暂停" }
	};
	/**
	 * One entry per day: the day label, date and weekday, drawn on the state-15 card at y 40, 60
	 * and 80.
	 */
	private final String[][] TIME = {
		{ "第一天", "1月1日", "星期一" }, { "第二天", "1月2日", "星期二" },
		{ "第三天", "1月3日", "星期三" }, { "第四天", "1月4日", "星期四" },
		{ "第五天", "1月5日", "星期五" }, { "第六天", "1月8日", "星期一" },
		{ "第七天", "1月9日", "星期二" }, { "第八天", "1月10日", "星期三" },
		{ "第九天", "1月11日", "星期四" }, { "第十天", "1月12日", "星期五" },
		{ "第十一天", "1月15日", "星期一" }, { "第十二天", "1月16日", "星期二" },
		{ "第十三天", "1月17日", "星期三" }, { "第十四天", "1月18日", "星期四" },
		{ "第十五天", "1月19日", "星期五" }, { "第十六天", "1月22日", "星期一" },
		{ "第十七天", "1月23日", "星期二" }, { "第十八天", "1月24日", "星期三" },
		{ "第十九天", "1月25日", "星期四" }, { "第二十天", "1月26日", "星期五" }
	};
	/**
	 * Opening dialogue per day, split into pages of at most two lines. `page` walks the pages, and
	 * the step past the last page leaves state 20.
	 */
	private final String[][][] CONVERSATION = {
		{ {"医生，我是新调来的", "您的助手美惠，请多"}, {"关照！试验细菌准备", "好了，您可以开始工"}, {"作了。"} },
		{ {"新的菌种已经准备好", "了，您可以继续试验"}, {"了。"} },
		{ {"早上好，又要开始一", "天紧张的工作了，加"}, {"油哦。"} },
		{ {"今天午餐我会特意叫", "餐馆为您定做，希望"}, {"您能喜欢。嘻嘻，继", "续工作吧…"} },
		{ {"昨天的饭菜您喜欢吗", "？其实我也是个厨房"}, {"高手呢！"} },
		{ {"紧张一周的工作又开", "始了，祝我们一切顺"}, {"利！"} },
		{ {"早上好，昨天休息的", "还好吧，要开始工作"}, {"了哦！"} },
		{ {"希望今天一切顺利，", "菌种已经准备好了，"}, {"请开始吧！"} },
		{ {"能与你一起工作好高", "兴，请继续工作"} },
		{ {"今天是周末，希望能", "早些完成工作。"} },
		{ {"新的一周开始了，加", "油…"} },
		{ {"周二好呀，今天下班", "后我们去游泳好吗？"} },
		{ {"昨天玩的好高兴。现", "在试验进入关键阶段"}, {"了，希望您能突破难", "关，我相信你一定行"}, {"的!"} },
		{ {"今天的试验更具挑战", "性了，加油啊！"} },
		{ {"试验准备好了，您准", "备好迎接挑战了吗？"} },
		{ {"最后这五天，是试验", "成功的关键，一定要"}, {"成功啊！"} },
		{ {"还有四天，试验就能", "成功了，我为你加油!"} },
		{ {"试验最后三天，一切", "就看你的了！"} },
		{ {"还有2天就成功了，", "你要坚持住呀。"} },
		{ {"胜败就在今天了，我", "等着你成功的消息。"} }
	};
	/**
	 * Dialogue shown in state 45 after a day is cleared, skipped or played back. Stepping past its
	 * last page advances `day`.
	 */
	private final String[][][] CLEAR_CONVERSATION = {
		{ { "恩，看来是个好的开", "始，继续努力哦！" } }, { { "嘻嘻，看来您是个很", "聪明的医生呢。" } },
		{ { "看来又取得了进展，", "很高兴能与您一起工" }, { "作。" } }, { { "您又通过了，真是年", "轻有为啊!" } },
		{ { "太好了又搞定了，周", "末快乐!" } }, { { "今天试验顺利完成，", "我相信我们的试验一" }, { "定会取得成功!" } },
		{ { "今天试验顺利完成，", "我相信您的试验一定" }, { "会取得成功!" } }, { { "今天任务完成，真累", "啊，要是能美餐一顿" }, { "就好了!" } },
		{ { "你真厉害啊！什么，", "请我吃饭？不过，今" }, { "天不行呀…" } }, { { "太好了，可以下班了", "！好吧，今天我们一" }, { "起去吃生鱼" } },
		{ { "上次的晚餐真的很好", "吃，有时间我再请你" }, { "去吧。" } }, { { "太好了，快走吧，嘻", "嘻..." } },
		{ { "你太出色了，这么难", "的试验都成功了！" } }, { { "太棒了，你真是厉害", "呀，怪不得那么多女" }, { "孩子喜欢你呢" } },
		{ { "耶，成功过关，我真", "的有点喜欢你了呢。" } }, { { "真为你高兴，今天去", "我家用餐吧，我的手" }, { "艺不错的哦！" } },
		{ { "今天试验比较顺利吧", "我越来越佩服你了！" } }, { { "真的又通过了耶，今", "天不请我去酒吧吗？" } },
		{ { "你太出色了，我一直", "有句话想对你说，" }, { "嗯…" } },
		{ { "耶，终于成功了！我", "想对你说，我发现我" }, { "已经爱上你了…!" } }
	};
	private Image titleImage;
	private Image confirmImage;
	private Image backImage;
	private Image scrollImage;
	/**
	 * Three images loaded from menu0.png to menu2.png. Index 0 is the main-menu backdrop, and
	 * indexes 1 and 2 are drawn behind the story text.
	 */
	private Image[] menuImages;
	/**
	 * A single slot reused by several screens. The state-10 tick chooses the picture from `future`
	 * and `day`, and clears it when leaving those screens.
	 */
	private Image backgroundImage;
	/**
	 * Horizontal strip of 17-pixel-wide frames. `drawTarget` picks one frame using `frame`.
	 */
	private Image targetImage;
	/**
	 * Strip of 7-pixel-wide digit glyphs placed side by side, starting with 0 at the left edge, as
	 * `drawNumber` reads it.
	 */
	private Image digitImage;
	private Image potionImage;
	/**
	 * Cursor cell on the board. `keyPressed` clamps it to 0 to 5 on each axis.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * Pixel position of the cursor, recomputed from `cursorX`/`cursorY` every play tick, or taken
	 * from the last replayed move.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Page counter shared by the story, the opening talk and the clearing talk. The state-10 tick
	 * resets it to 0 when leaving states 20 and 45.
	 */
	private int page = 0;
	/**
	 * Count printed on the state-90 screen. The offer screens set it to 1, 3 or 5 depending on the
	 * option chosen.
	 */
	private int smsCount = 0;
	/**
	 * General tick counter. It times the day card, failure and win screens, wraps in the menu, and
	 * picks the target animation frame during play.
	 */
	public int frame;
	/**
	 * Bumped with each image load or release, followed by a repaint. The loading screen shows
	 * `offset % 4` as 3 to 6 dots, so the dots advance with each step; it returns to 0 when the
	 * transition ends.
	 */
	public int offset;
	/**
	 * Next entry of `moves` to play back. It is reset to 0 when entering states 80 and 81.
	 */
	public int index;
	public int dropsLeft;
	/**
	 * Attempts left for the current day. It is set to 3 on a new day, after a clear, and after the
	 * last attempt fails.
	 */
	public int chances;
	/**
	 * Play time counted in ticks. The start value of 500 at about 100 ms per tick is roughly 50
	 * seconds, shown on the HUD as `timeLeft / 10`.
	 */
	public int timeLeft;
	/**
	 * Number of drops recorded in `moves` during this attempt, which is also the index of the next
	 * free row.
	 */
	public int dropCount;
	/**
	 * True while a play session is parked in the menu. It makes `loadGame` keep the board, moves,
	 * cursor and time, and it adds Continue (selection 0) to the main menu.
	 */
	private boolean inProgress = false;
	/**
	 * Guards drops and the clear/fail checks in `updateGame` and `updateReplay`. `loadGame` sets
	 * it to true for each fresh attempt.
	 */
	public boolean active = true;
	private WaterGrid grid;
	/**
	 * Opened and closed inside each progress or recording method, then set back to null.
	 */
	private RecordStore rs;
	/**
	 * Playback waits with a prompt until any key sets this; only then does `run` call
	 * `updateReplay`.
	 */
	private boolean replayStarted;
	/**
	 * Purchase tier, 0, 1 or 2. Tier 1 hides the autosave option. Tier 2 skips the offer screens,
	 * autosaves new days and opens the assist menus after a final failure.
	 */
	private int unlockLevel = 0;
	// Per day: [0] answer unlocked, [1] recording saved
	private int[][] unlocks = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
			{ 0, 0 }, { 0, 0 } };
	/**
	 * Fifteen [x, y] drop cells. During play it records the player's drops. In state 80 it is
	 * pointed at the `WaterGrid.levels` entry for the day, and in state 81 it is filled from the
	 * saved recording.
	 */
	private int[][] moves;
	/**
	 * Highest zero-based day the day picker allows. `saveProgress` caps it at 19 before writing
	 * it.
	 */
	private int maxDay = 0;
	SpriteSheet sprite;
	/**
	 * Two bytes kept in the "sms" record store by `loadSms`/`saveSms`.
	 */
	byte[] smsState = { 2, 5 };
	boolean pending;

	/**
	 * Starts on the title screen with the title image and saved progress already loaded. The loop
	 * thread is not running until `start()` is called.
	 */
	public WaterCanvas(final WaterMid midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.state = 5;
		this.loadTitleImage();
		this.current = 0;
		this.future = 0;
		this.frame = 0;
		this.offset = 0;
		this.loadProgress();
		// Built last, after progress is loaded; the grid is given this canvas.
		this.grid = new WaterGrid(this);
	}

	/**
	 * Draws the text one pixel left, up, right and down in the outline colour, then once in place
	 * in the fill colour, leaving a one-pixel border around each glyph.
	 */
	private static void drawOutlineString(final Graphics g, final String text, final int x, final int y, final int flags, final int outlineColor, final int fillColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, flags);
		g.drawString(text, x, y - 1, flags);
		g.drawString(text, x + 1, y, flags);
		g.drawString(text, x, y + 1, flags);
		g.setColor(fillColor);
		g.drawString(text, x, y, flags);
	}

	public final void start() {
		(this.thread = new Thread(this)).start();
	}

	/**
	 * Leaving the screen during play switches to pause (70). `run` has no tick case for 70, so
	 * neither the clock nor the grid moves until the right soft key restores state 30.
	 */
	protected final void hideNotify() {
		if (this.state == 30) {
			this.state = 70;
		}
	}

	protected final void showNotify() {
	}

	/**
	 * Called once the run loop ends. A `MIDletStateChangeException` from `destroyApp` is only
	 * printed, and in that case `midlet` keeps its reference.
	 */
	private void quit() {
		this.thread = null;
		try {
			this.midlet.destroyApp(true);
			this.midlet = null;
		}
		catch (MIDletStateChangeException ex) {
			ex.printStackTrace();
		}
	}

	private void loadTitleImage() {
		try {
			// Loaded once in the constructor, and freed when the title is left through state 10
			// with current 5.
			this.titleImage = Image.createImage("/menu0.png");
			++this.offset;
			this.repaint();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void releaseTitleImage() {
		this.titleImage = null;
		++this.offset;
		this.repaint();
	}

	/**
	 * Loads menu0 to menu2, then the confirm, back and scroll images. Each step bumps `offset` and
	 * repaints so the loading dots advance. An `IOException` stops the remaining loads and is only
	 * printed.
	 */
	private void loadMenuImages() {
		++this.offset;
		this.repaint();
		this.frame = 0;
		this.menuImages = new Image[3];
		try {
			for (int i = 0; i < this.menuImages.length; ++i) {
				this.menuImages[i] = Image.createImage(new StringBuffer().append("/menu").append(i).append(".png").toString());
				++this.offset;
				this.repaint();
			}
			this.confirmImage = Image.createImage("/confirm.png");
			++this.offset;
			this.repaint();
			this.backImage = Image.createImage("/back.png");
			++this.offset;
			this.repaint();
			this.scrollImage = Image.createImage("/word.png");
			++this.offset;
			this.repaint();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void releaseMenuImages() {
		this.menuImages = null;
		++this.offset;
		this.repaint();
		this.confirmImage = null;
		++this.offset;
		this.repaint();
		this.backImage = null;
		++this.offset;
		this.repaint();
		this.scrollImage = null;
		++this.offset;
		this.repaint();
	}

	/**
	 * Loads the four play images, then sets up the grid for `day`. When `inProgress` is false, it
	 * also starts a fresh attempt with an empty 15-row `moves`, the cursor at (0, 0), 500 ticks of
	 * time and no drops counted. A resumed session keeps all of these.
	 */
	private void loadGame() {
		try {
			this.backgroundImage = Image.createImage("/scene.png");
			++this.offset;
			this.repaint();
			this.targetImage = Image.createImage("/target.png");
			++this.offset;
			this.repaint();
			this.potionImage = Image.createImage("/posion.png");
			++this.offset;
			this.repaint();
			this.digitImage = Image.createImage("/num.png");
			++this.offset;
			this.repaint();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		// Runs even if an image failed to load, and passes whether this load resumes a parked
		// session.
		this.grid.setup(this.day, this.inProgress);
		if (!this.inProgress) {
			this.moves = null;
			this.moves = new int[15][2];
			for (int i = 0; i < this.moves.length; ++i) {
				for (int j = 0; j < this.moves[i].length; ++j) {
					this.moves[i][j] = 0;
				}
			}
			this.active = true;
			this.cursorX = 0;
			this.cursorY = 0;
			this.targetX = 0;
			this.targetY = 0;
			this.timeLeft = 500;
			this.dropCount = 0;
		}
		this.frame = 0;
	}

	/**
	 * Frees the grid's resources and the four play images. `moves`, the cursor and the timer are
	 * untouched, which is what lets a parked session resume.
	 */
	private void releaseGame() {
		this.grid.release();
		this.backgroundImage = null;
		++this.offset;
		this.repaint();
		this.targetImage = null;
		++this.offset;
		this.repaint();
		this.potionImage = null;
		++this.offset;
		this.repaint();
		this.digitImage = null;
		++this.offset;
		this.repaint();
	}

	/**
	 * Every paint resets the font and the clip to the full 128×128 area and clears it to white
	 * before drawing the current screen. The anchors are MIDP `Graphics` flags: 20 is TOP|LEFT, 17
	 * TOP|HCENTER, 33 BOTTOM|HCENTER, 36 BOTTOM|LEFT, 40 BOTTOM|RIGHT, 24 TOP|RIGHT and 3 the
	 * centre. Colours are RGB values: 16777215 white, 16776960 yellow, 16711680 red and 11184810
	 * grey.
	 */
	protected final void paint(final Graphics graphics) {
		graphics.setFont(this.font);
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 128, 128);
		switch (this.state) {
			case 5: {
				graphics.drawImage(this.titleImage, 64, 64, 3);
				return;
			}
			case 10: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				// The dot count follows `offset`. For example, an offset of 6 gives 6 % 4 = 2,
				// which shows five dots.
				switch (this.offset % 4) {
					case 0: {
						graphics.drawString("读取中...", 25, 50, 20);
						break;
					}
					case 1: {
						graphics.drawString("读取中....", 25, 50, 20);
						break;
					}
					case 2: {
						graphics.drawString("读取中.....", 25, 50, 20);
						break;
					}
					case 3: {
						graphics.drawString("读取中......", 25, 50, 20);
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 15: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString(this.TIME[this.day][0], 64, 40, 33);
				graphics.drawString(this.TIME[this.day][1], 64, 60, 33);
				graphics.drawString(this.TIME[this.day][2], 64, 80, 33);
				return;
			}
			case 20: {
				graphics.drawImage(this.backgroundImage, 0, 0, 20);
				graphics.setColor(0);
				graphics.fillRect(0, 98, 128, 30);
				graphics.setColor(16776960);
				// Each line of the current page is drawn 15 pixels below the previous one inside
				// the black strip, at y 98 and then y 113.
				for (int i = 0; i < this.CONVERSATION[this.day][this.page].length; ++i) {
					graphics.drawString(this.CONVERSATION[this.day][this.page][i], 5, 98 + i * 15, 20);
				}
				break;
			}
			case 24: {
				graphics.drawImage(this.backgroundImage, 0, 0, 20);
				return;
			}
			case 25: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString("查看答案", 64, 40, 17);
				graphics.drawString("查看录像", 64, 60, 17);
				// On the last day the skip entry is hidden, and `keyPressed` narrows the selection
				// range to match.
				if (this.day != 19) {
					graphics.drawString("跳过此关", 64, 80, 17);
				}
				graphics.drawString("确定", 0, 128, 36);
				graphics.drawString("进入本关", 128, 128, 40);
				graphics.setColor(16776960);
				// The highlighted entry is drawn again in yellow over its white copy.
				switch (this.selection) {
					case 5: {
						graphics.drawString("查看答案", 64, 40, 17);
						break;
					}
					case 6: {
						graphics.drawString("查看录像", 64, 60, 17);
						break;
					}
					case 7: {
						graphics.drawString("跳过此关", 64, 80, 17);
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 26: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString("查看答案", 64, 40, 17);
				if (this.day != 19) {
					graphics.drawString("跳过此关", 64, 60, 17);
				}
				graphics.drawString("确定", 0, 128, 36);
				graphics.drawString("进入本关", 128, 128, 40);
				graphics.setColor(16776960);
				switch (this.selection) {
					case 5: {
						graphics.drawString("查看答案", 64, 40, 17);
						break;
					}
					case 6: {
						graphics.drawString("跳过此关", 64, 60, 17);
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 27: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString("查看录像", 64, 40, 17);
				if (this.day != 19) {
					graphics.drawString("跳过此关", 64, 60, 17);
				}
				graphics.drawString("确定", 0, 128, 36);
				graphics.drawString("进入本关", 128, 128, 40);
				graphics.setColor(16776960);
				switch (this.selection) {
					case 5: {
						graphics.drawString("查看录像", 64, 40, 17);
						break;
					}
					case 6: {
						graphics.drawString("跳过此关", 64, 60, 17);
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 28: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16776960);
				graphics.drawString(new StringBuffer().append("您还有").append(this.chances).append("次机会").toString(), 64, 64, 33);
				return;
			}
			case 30: {
				// The HUD comes first so the grid and then the target overlay draw on top of the
				// background.
				this.drawHud(graphics);
				this.grid.paint(graphics);
				this.drawTarget(graphics);
				return;
			}
			case 40: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16776960);
				graphics.drawString("哎呀！试验失败了，我", 64, 30, 33);
				graphics.drawString("就要被调走了，我会想", 64, 45, 33);
				graphics.drawString("你的，希望你能重新振", 64, 60, 33);
				graphics.drawString("作，那样我们就能再在", 64, 75, 33);
				graphics.drawString("一起了哦！", 64, 90, 33);
				return;
			}
			case 45: {
				graphics.drawImage(this.backgroundImage, 0, 0, 20);
				graphics.setColor(0);
				graphics.fillRect(0, 98, 128, 30);
				graphics.setColor(16776960);
				for (int i = 0; i < this.CLEAR_CONVERSATION[this.day][this.page].length; ++i) {
					graphics.drawString(this.CLEAR_CONVERSATION[this.day][this.page][i], 5, 98 + i * 15, 20);
				}
				break;
			}
			case 50: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16776960);
				graphics.drawString("YOU WIN", 64, 64, 33);
				return;
			}
			case 60: {
				switch (this.menuScreen) {
					case 0: {
						this.drawMenu(graphics);
						break;
					}
					case 1: {
						graphics.drawImage(this.menuImages[1], 0, 0, 20);
						graphics.drawImage(this.menuImages[2], 64, 0, 17);
						graphics.setClip(0, 5, 128, 18);
						graphics.drawImage(this.scrollImage, 64, -67, 17);
						graphics.setClip(0, 0, 128, 128);
						graphics.setColor(16776960);
						for (int i = 0; i < this.STORY_TEXT[this.page].length; ++i) {
							graphics.drawString(this.STORY_TEXT[this.page][i], 19, 36 + i * 15, 20);
						}
						graphics.drawString(new StringBuffer().append(this.page + 1).append("/").append(this.STORY_TEXT.length).toString(), 110, 112, 40);
						graphics.fillTriangle(64, 112, 61, 109, 67, 109);
						graphics.drawImage(this.confirmImage, 0, 128, 36);
						graphics.drawImage(this.backImage, 128, 128, 40);
						break;
					}
					case 2: {
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						// Days 1 to 10 are right-aligned at x 59 and days 11 to 20 left-aligned at
						// x 69, 12 pixels per row. A day past `maxDay` is grey. With `maxDay` 12,
						// row 2 of the right column is index 12 (day 13) and stays white, while
						// row 3 is index 13 and turns grey.
						for (int row = 0; row < 10; ++row) {
							if (row > this.maxDay) {
								graphics.setColor(11184810);
							}
							else {
								graphics.setColor(16777215);
							}
							graphics.drawString(new StringBuffer().append("第").append(row + 1).append("天").toString(), 59, row * 12, 24);
							if (row + 10 > this.maxDay) {
								graphics.setColor(11184810);
							}
							else {
								graphics.setColor(16777215);
							}
							graphics.drawString(new StringBuffer().append("第").append(row + 11).append("天").toString(), 69, row * 12, 20);
						}
						graphics.setColor(16776960);
						// The chosen day is drawn again in yellow in its column. Indexes 10 and up
						// fall in the right column at row `day - 10`.
						if (this.day < 10) {
							graphics.drawString(new StringBuffer().append("第").append(this.day + 1).append("天").toString(), 59, this.day * 12, 24);
							break;
						}
						graphics.drawString(new StringBuffer().append("第").append(this.day + 1).append("天").toString(), 69, (this.day - 10) * 12, 20);
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 70: {
				this.drawHud(graphics);
				drawOutlineString(graphics, "游戏暂停中", 64, 64, 33, 16776960, 16711680);
				break;
			}
			case 80: {
				this.drawHud(graphics);
				this.grid.paint(graphics);
				this.drawTarget(graphics);
				// Until a key is pressed, the frozen board is shown under a prompt.
				if (!this.replayStarted) {
					drawOutlineString(graphics, "按任意键开始播放", 64, 64, 33, 16776960, 16711680);
					return;
				}
				break;
			}
			case 81: {
				this.drawHud(graphics);
				this.grid.paint(graphics);
				this.drawTarget(graphics);
				if (!this.replayStarted) {
					drawOutlineString(graphics, "按任意键开始播放", 64, 64, 33, 16776960, 16711680);
					return;
				}
				break;
			}
			case 82: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString("是否保存本次录像？", 64, 64, 33);
				graphics.drawString("是", 0, 128, 36);
				graphics.drawString("否", 128, 128, 40);
				return;
			}
			case 90: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString(new StringBuffer().append("系统将发送文字短信").append(this.smsCount).toString(), 64, 50, 17);
				graphics.drawString("次,请连续按'确定'键，", 64, 70, 17);
				graphics.drawString("即可开始精彩游戏，要", 64, 90, 17);
				graphics.drawString("有耐心哦！", 64, 110, 17);
				return;
			}
			case 91: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString("恭喜过关！", 5, 0, 20);
				graphics.drawString("保存您的过关录像1元", 5, 15, 20);
				graphics.drawString("可以给朋友炫耀哦！", 5, 30, 20);
				graphics.drawString("保存您的本关录像并", 5, 45, 20);
				graphics.drawString("存盘到此关1.5元！", 5, 60, 20);
				// At tier 1 the autosave lines are left out and the full-unlock line moves up to y
				// 75. `keyPressed` steps over selection 7 to match.
				if (this.unlockLevel == 1) {
					graphics.drawString("开启游戏全部功能7元", 5, 75, 20);
				}
				else {
					graphics.drawString("保存您的本关录像并", 5, 75, 20);
					graphics.drawString("开启自动存盘4.5元", 5, 90, 20);
					graphics.drawString("开启游戏全部功能7元", 5, 105, 20);
				}
				graphics.drawString("确定", 0, 128, 36);
				graphics.drawString("继续", 128, 128, 40);
				graphics.setColor(16776960);
				switch (this.selection) {
					case 5: {
						graphics.drawString("保存您的过关录像1元", 5, 15, 20);
						graphics.drawString("可以给朋友炫耀哦！", 5, 30, 20);
						break;
					}
					case 6: {
						graphics.drawString("保存您的本关录像并", 5, 45, 20);
						graphics.drawString("存盘到此关1.5元！", 5, 60, 20);
						break;
					}
					case 7: {
						graphics.drawString("保存您的本关录像并", 5, 75, 20);
						graphics.drawString("开启自动存盘4.5元", 5, 90, 20);
						break;
					}
					case 8: {
						if (this.unlockLevel == 1) {
							graphics.drawString("开启游戏全部功能7元", 5, 75, 20);
							break;
						}
						graphics.drawString("开启游戏全部功能7元", 5, 105, 20);
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 92: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString("哎呀，想的都头疼了!", 5, 0, 20);
				graphics.drawString("1元马上知晓答案并", 5, 15, 20);
				graphics.drawString("保存", 5, 30, 20);
				graphics.drawString("获得答案并存盘至此", 5, 45, 20);
				graphics.drawString("关1.5元", 5, 60, 20);
				if (this.unlockLevel == 1) {
					graphics.drawString("开启游戏全部功能7元", 5, 75, 20);
				}
				else {
					graphics.drawString("获得答案并开启自动", 5, 75, 20);
					graphics.drawString("存盘功能4.5元", 5, 90, 20);
					graphics.drawString("开启游戏全部功能7元", 5, 105, 20);
				}
				graphics.drawString("确定", 0, 128, 36);
				graphics.drawString("返回", 128, 128, 40);
				graphics.setColor(16776960);
				switch (this.selection) {
					case 5: {
						graphics.drawString("1元马上知晓答案并", 5, 15, 20);
						graphics.drawString("保存", 5, 30, 20);
						break;
					}
					case 6: {
						graphics.drawString("获得答案并存盘至此", 5, 45, 20);
						graphics.drawString("关1.5元", 5, 60, 20);
						break;
					}
					case 7: {
						graphics.drawString("获得答案并开启自动", 5, 75, 20);
						graphics.drawString("存盘功能4.5元", 5, 90, 20);
						break;
					}
					case 8: {
						if (this.unlockLevel == 1) {
							graphics.drawString("开启游戏全部功能7元", 5, 75, 20);
							break;
						}
						graphics.drawString("开启游戏全部功能7元", 5, 105, 20);
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			default: {
				break;
			}
		}
	}

	// Draws the number digit by digit from right to left using the digit strip image
	private void drawNumber(final Graphics graphics, final int number, final int x, final int y) {
		// Each digit is clipped to a 7×10 window, and the strip is shifted left by `digit * 7` so
		// that only that glyph shows in the window. For 305, the loop draws 5 at x, 0 at x - 7 and
		// 3 at x - 14. The do-while makes 0 still draw one digit.
		int rest = number;
		int i = 0;
		do {
			final int digit = rest % 10;
			rest /= 10;
			graphics.setClip(x - i * 7, y, 7, 10);
			graphics.drawImage(this.digitImage, x - i * 7 - digit * 7, y, 20);
			++i;
		} while (rest > 0);
		graphics.setClip(0, 0, 128, 128);
	}

	/**
	 * Clips to a 72×18 band at (28, 110) and offsets the scroll image so that a different 18-pixel
	 * strip of it shows there. For example, selection 1 shows the image's top strip and selection
	 * 0 the strip that starts 18 pixels down.
	 */
	private void drawMenu(final Graphics graphics) {
		graphics.drawImage(this.menuImages[0], 0, 0, 20);
		graphics.setClip(28, 110, 72, 18);
		switch (this.selection) {
			case 0: {
				graphics.drawImage(this.scrollImage, 28, 92, 20);
				break;
			}
			case 1: {
				graphics.drawImage(this.scrollImage, 28, 110, 20);
				break;
			}
			case 2: {
				graphics.drawImage(this.scrollImage, 28, 38, 20);
				break;
			}
			case 3: {
				graphics.drawImage(this.scrollImage, 28, 20, 20);
				break;
			}
			default: {
				break;
			}
		}
	}

	private void drawHud(final Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0, 20);
		graphics.drawImage(this.potionImage, 5, 4, 20);
		this.drawNumber(graphics, this.dropsLeft, 25, 5);
		graphics.setColor(0);
		// Time shows as whole tenths of the tick count, so 500 ticks read 50 and 9 ticks read 0.
		graphics.drawString(new StringBuffer().append("第").append(this.day + 1).append("天  剩余").append(this.timeLeft / 10).append("秒").toString(), 40, 5, 20);
	}

	/**
	 * Clips to the 17×18 cell at the target and shifts the strip by `frame * 17` to pick the
	 * animation frame. A drop sets `frame` to 1; this paint then counts it back to 0, so the drop
	 * frame shows for a single paint.
	 */
	private void drawTarget(final Graphics graphics) {
		graphics.setClip(this.targetX, this.targetY, 17, 18);
		graphics.drawImage(this.targetImage, this.targetX - this.frame * 17, this.targetY, 20);
		if (this.frame > 0) {
			--this.frame;
		}
		graphics.setClip(0, 0, 128, 128);
	}

	/**
	 * Key codes: the negative codes -1..-4 are used as the navigation directions, -5 as select, and
	 * -6 and -7 as the left and right soft keys.
	 */
	protected final synchronized void keyPressed(final int keyCode) {
		switch (this.state) {
			// Any key with a nonzero code leaves the title for the menu through the loading state.
			case 5: {
				if (keyCode != 0) {
					this.current = 5;
					this.state = 10;
					this.future = 60;
					this.frame = 0;
				}
				return;
			}
			case 10: {
				return;
			}
			case 15: {
				// Setting 30 makes the next tick's `++frame` reach the 30-tick limit, which cuts
				// the day card short and moves on to the talk.
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					this.frame = 30;
				}
				return;
			}
			case 20: {
				switch (keyCode) {
					case -6:
					case -5:
					case KEY_NUM5: {
						// On day 0 the last page leads to the help picture. On later days it picks
						// the screen from that day's unlock flags: both flags give 25, only the
						// answer 26, only the recording 27, and neither gives the chances screen
						// 28, which leads into play.
						++this.page;
						if (this.page >= this.CONVERSATION[this.day].length) {
							if (this.day == 0) {
								this.current = 20;
								this.state = 10;
								this.future = 24;
								return;
							}
							this.current = 20;
							this.state = 10;
							if (this.unlocks[this.day][0] == 1 && this.unlocks[this.day][1] == 1) {
								this.future = 25;
								return;
							}
							if (this.unlocks[this.day][0] == 1) {
								this.future = 26;
								return;
							}
							if (this.unlocks[this.day][1] == 1) {
								this.future = 27;
								return;
							}
							this.future = 28;
						}
						return;
					}
					default: {
						return;
					}
				}
			}
			case 24: {
				switch (keyCode) {
					case -6:
					case -5:
					case KEY_NUM5: {
						this.current = 24;
						this.state = 10;
						// Same choice as in the opening talk, made after the day-0 help picture.
						if (this.unlocks[this.day][0] == 1 && this.unlocks[this.day][1] == 1) {
							this.future = 25;
							return;
						}
						if (this.unlocks[this.day][0] == 1) {
							this.future = 26;
							return;
						}
						if (this.unlocks[this.day][1] == 1) {
							this.future = 27;
							return;
						}
						this.future = 28;
						return;
					}
					default: {
						return;
					}
				}
			}
			case 25: {
				switch (keyCode) {
					// The right soft key skips the assist menu and enters play through the chances
					// screen.
					case -7: {
						this.current = 25;
						this.state = 10;
						this.future = 28;
						return;
					}
					case -6:
					case -5:
					case KEY_NUM5: {
						// 5 plays the day's solution (80), 6 plays the saved recording (81), and 7
						// skips the day by going straight to the clearing talk, which then
						// advances `day`.
						switch (this.selection) {
							case 5: {
								this.current = 25;
								this.state = 10;
								this.future = 80;
								return;
							}
							case 6: {
								this.current = 25;
								this.state = 10;
								this.future = 81;
								return;
							}
							case 7: {
								this.current = 25;
								this.state = 10;
								this.future = 45;
								break;
							}
							default: {
								break;
							}
						}
						return;
					}
					// Moving down wraps 5→6→7→5, or 5→6→5 on day 19 where the skip entry is
					// hidden.
					case -2:
					case KEY_NUM8: {
						++this.selection;
						if (this.day != 19) {
							if (this.selection > 7) {
								this.selection = 5;
							}
							break;
						}
						if (this.selection > 6) {
							this.selection = 5;
						}
						break;
					}
					case -1:
					case KEY_NUM2: {
						--this.selection;
						if (this.selection < 5) {
							if (this.day != 19) {
								this.selection = 7;
								break;
							}
							this.selection = 6;
						}
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 26: {
				switch (keyCode) {
					// `current` is 25 in these menus, and the state-10 tick has no release case
					// for it, so nothing is freed on the way out.
					case -7: {
						this.current = 25;
						this.state = 10;
						this.future = 28;
						return;
					}
					case -6:
					case -5:
					case KEY_NUM5: {
						switch (this.selection) {
							case 5: {
								this.current = 25;
								this.state = 10;
								this.future = 80;
								return;
							}
							case 6: {
								this.current = 25;
								this.state = 10;
								this.future = 45;
								break;
							}
							default: {
								break;
							}
						}
						return;
					}
					case -2:
					case KEY_NUM8: {
						// With the skip entry hidden on day 19, this menu has a single entry and
						// the selection stays at 5.
						if (this.day != 19) {
							++this.selection;
							if (this.selection > 6) {
								this.selection = 5;
							}
						}
						break;
					}
					case -1:
					case KEY_NUM2: {
						if (this.day != 19) {
							--this.selection;
							if (this.selection < 5) {
								this.selection = 6;
							}
						}
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 27: {
				switch (keyCode) {
					case -7: {
						this.current = 25;
						this.state = 10;
						this.future = 28;
						return;
					}
					case -6:
					case -5:
					case KEY_NUM5: {
						switch (this.selection) {
							case 5: {
								this.current = 25;
								this.state = 10;
								this.future = 81;
								return;
							}
							case 6: {
								this.current = 25;
								this.state = 10;
								this.future = 45;
								break;
							}
							default: {
								break;
							}
						}
						return;
					}
					case -2:
					case KEY_NUM8: {
						if (this.day != 19) {
							++this.selection;
							if (this.selection > 6) {
								this.selection = 5;
							}
						}
						break;
					}
					case -1:
					case KEY_NUM2: {
						if (this.day != 19) {
							--this.selection;
							if (this.selection < 5) {
								this.selection = 6;
							}
						}
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 28: {
				switch (keyCode) {
					case -6:
					case -5:
					case KEY_NUM5: {
						this.current = 28;
						this.state = 10;
						this.future = 30;
						return;
					}
					default: {
						return;
					}
				}
			}
			case 30: {
				switch (keyCode) {
					case -7: {
						this.state = 70;
						return;
					}
					// Parks the session: `inProgress` makes the menu offer Continue and keeps
					// `loadGame` from resetting moves, cursor and time when play resumes.
					case -6: {
						this.inProgress = true;
						this.current = 30;
						this.state = 10;
						this.future = 60;
						return;
					}
					case -5:
					case KEY_NUM5: {
						// A drop is recorded in moves before it is applied to the grid, so a saved
						// recording replays the same drops in the same order. None is taken once
						// the drops run out, even before the next tick ends the day.
						if (this.active && this.dropsLeft > 0) {
							this.moves[this.dropCount][0] = this.cursorX;
							this.moves[this.dropCount][1] = this.cursorY;
							--this.dropsLeft;
							++this.dropCount;
							this.frame = 1;
							this.grid.drop(this.cursorX, this.cursorY);
						}
						return;
					}
					case -4:
					case KEY_NUM6: {
						// Both cursor axes stay within 0 to 5, so the board cursor covers 6×6
						// cells.
						if (this.cursorX < 5) {
							++this.cursorX;
						}
						break;
					}
					case -3:
					case KEY_NUM4: {
						if (this.cursorX > 0) {
							--this.cursorX;
						}
						break;
					}
					case -2:
					case KEY_NUM8: {
						if (this.cursorY < 5) {
							++this.cursorY;
						}
						break;
					}
					case -1:
					case KEY_NUM2: {
						if (this.cursorY > 0) {
							--this.cursorY;
						}
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 40: {
				// Setting 40 ends the failure screen on the next tick instead of waiting out the
				// 40-tick timer.
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					this.frame = 40;
				}
				return;
			}
			case 45: {
				switch (keyCode) {
					case -6:
					case -5:
					case KEY_NUM5: {
						++this.page;
						if (this.page >= this.CLEAR_CONVERSATION[this.day].length) {
							// Advancing past the last clearing page moves to the next day. With
							// any purchase tier, a newly reached day is saved at once. Passing day
							// 19 leads to the win screen; otherwise the next day's card is shown.
							++this.day;
							if (this.unlockLevel > 0 && this.maxDay < this.day) {
								this.maxDay = this.day;
								this.saveProgress();
							}
							if (this.day > 19) {
								this.current = 45;
								this.state = 10;
								this.future = 50;
								return;
							}
							this.current = 45;
							this.state = 10;
							this.future = 15;
						}
						return;
					}
					default: {
						return;
					}
				}
			}
			case 50: {
				if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
					this.frame = 20;
				}
				return;
			}
			case 60: {
				switch (this.menuScreen) {
					case 0: {
						switch (keyCode) {
							case -6:
							case -5:
							case KEY_NUM5: {
								// 0 continues a parked session, 1 opens the day picker at day 0, 2
								// shows the story, and 3 stops the loop. Selection 0 can only be
								// reached while `inProgress` is true.
								switch (this.selection) {
									case 0: {
										this.current = 60;
										this.state = 10;
										this.future = 30;
										return;
									}
									case 1: {
										this.day = 0;
										this.menuScreen = 2;
										return;
									}
									case 2: {
										this.menuScreen = 1;
										return;
									}
									case 3: {
										this.stopped = true;
										break;
									}
									default: {
										break;
									}
								}
								return;
							}
							case -4:
							case -2:
							case KEY_NUM6:
							case KEY_NUM8: {
								// With a parked session the cursor wraps over 0 to 3; otherwise it
								// wraps over 1 to 3 and Continue is skipped.
								++this.selection;
								if (this.inProgress) {
									if (this.selection > 3) {
										this.selection = 0;
									}
									break;
								}
								if (this.selection > 3) {
									this.selection = 1;
								}
								break;
							}
							case -3:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4: {
								--this.selection;
								if (this.inProgress) {
									if (this.selection < 0) {
										this.selection = 3;
									}
									break;
								}
								if (this.selection < 1) {
									this.selection = 3;
								}
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					case 1: {
						switch (keyCode) {
							// Both soft keys return to the main menu, and the story pages wrap in
							// both directions.
							case -7:
							case -6: {
								this.menuScreen = 0;
								this.page = 0;
								return;
							}
							case -4:
							case -2:
							case KEY_NUM6:
							case KEY_NUM8: {
								++this.page;
								if (this.page > this.STORY_TEXT.length - 1) {
									this.page = 0;
								}
								break;
							}
							case -3:
							case -1:
							case KEY_NUM2:
							case KEY_NUM4: {
								--this.page;
								if (this.page < 0) {
									this.page = this.STORY_TEXT.length - 1;
								}
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					case 2: {
						switch (keyCode) {
							case -7: {
								this.menuScreen = 0;
								return;
							}
							case -6:
							case -5:
							case KEY_NUM5: {
								// Starts a fresh attempt at the picked day with three chances,
								// opening on its day card.
								this.inProgress = false;
								this.chances = 3;
								this.current = 60;
								this.state = 10;
								this.future = 15;
								return;
							}
							case -2:
							case KEY_NUM8: {
								// Days past `maxDay` cannot be picked, matching the grey entries.
								if (this.day < this.maxDay) {
									++this.day;
								}
								break;
							}
							case -1:
							case KEY_NUM2: {
								if (this.day > 0) {
									--this.day;
								}
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 70: {
				if (keyCode == -7) {
					this.state = 30;
				}
				return;
			}
			case 80: {
				if (keyCode != 0) {
					this.replayStarted = true;
				}
				return;
			}
			case 81: {
				if (keyCode != 0) {
					this.replayStarted = true;
				}
				return;
			}
			case 82: {
				switch (keyCode) {
					case -7: {
						this.current = 82;
						this.state = 10;
						this.future = 45;
						return;
					}
					case -6:
					case -5:
					case KEY_NUM5: {
						// Marks the day's recording as saved, writes progress, and then stores the
						// current `moves` under this day's slot.
						this.unlocks[this.day][1] = 1;
						this.saveProgress();
						this.saveRecording(this.day);
						this.current = 82;
						this.state = 10;
						this.future = 45;
						return;
					}
					default: {
						return;
					}
				}
			}
			case 90: {
				return;
			}
			case 91: {
				switch (keyCode) {
					case -7: {
						this.current = 91;
						this.state = 10;
						this.future = 45;
						return;
					}
					case -6:
					case -5:
					case KEY_NUM5: {
						// 5 marks the day's recording as saved. 6 also opens the next day in the
						// picker. 7 adds tier 1. 8 marks every day's answer as unlocked and sets
						// tier 2. `maxDay` may reach 20 here, but `saveProgress` caps it at 19
						// when written.
						switch (this.selection) {
							case 5: {
								this.unlocks[this.day][1] = 1;
								this.smsCount = 1;
								break;
							}
							case 6: {
								this.unlocks[this.day][1] = 1;
								if (this.maxDay < this.day + 1) {
									this.maxDay = this.day + 1;
								}
								this.smsCount = 1;
								break;
							}
							case 7: {
								this.unlocks[this.day][1] = 1;
								if (this.maxDay < this.day + 1) {
									this.maxDay = this.day + 1;
								}
								this.unlockLevel = 1;
								this.smsCount = 3;
								break;
							}
							case 8: {
								for (int i = 0; i < this.unlocks.length; ++i) {
									this.unlocks[i][0] = 1;
								}
								if (this.maxDay < this.day + 1) {
									this.maxDay = this.day + 1;
								}
								this.unlockLevel = 2;
								this.smsCount = 5;
								break;
							}
							default: {
								break;
							}
						}
						// Moves to the wait screen (90), where `keyPressed` ignores all keys, and
						// starts a `SaveTask` with the option number 1 to 4 (`selection - 4`) and
						// 91 as its screen code.
						this.sprite = new SpriteSheet(this.midlet, "/game.png");
						this.state = 90;
						this.frame = 0;
						(new SaveTask(this, this.selection - 4, 91)).start();
						return;
					}
					case -2:
					case KEY_NUM8: {
						++this.selection;
						// At tier 1 the hidden autosave entry 7 is stepped over. For example,
						// moving down from 6 goes to 8, and moving down from 8 wraps to 5.
						if (this.unlockLevel == 1 && this.selection == 7) {
							++this.selection;
						}
						if (this.selection > 8) {
							this.selection = 5;
						}
						break;
					}
					case -1:
					case KEY_NUM2: {
						--this.selection;
						if (this.unlockLevel == 1 && this.selection == 7) {
							--this.selection;
						}
						if (this.selection < 5) {
							this.selection = 8;
						}
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			case 92: {
				switch (keyCode) {
					// Declining the offer goes to the failure screen, which then returns to the
					// menu.
					case -7: {
						this.current = 92;
						this.state = 10;
						this.future = 40;
						return;
					}
					case -6:
					case -5:
					case KEY_NUM5: {
						// Same options as the clear offer, except that they set the day's answer
						// flag (`unlocks[day][0]`) instead of the recording flag.
						switch (this.selection) {
							case 5: {
								this.unlocks[this.day][0] = 1;
								this.smsCount = 1;
								break;
							}
							case 6: {
								this.unlocks[this.day][0] = 1;
								if (this.maxDay < this.day + 1) {
									this.maxDay = this.day + 1;
								}
								this.smsCount = 1;
								break;
							}
							case 7: {
								this.unlocks[this.day][0] = 1;
								if (this.maxDay < this.day + 1) {
									this.maxDay = this.day + 1;
								}
								this.unlockLevel = 1;
								this.smsCount = 3;
								break;
							}
							case 8: {
								for (int j = 0; j < this.unlocks.length; ++j) {
									this.unlocks[j][0] = 1;
								}
								if (this.maxDay < this.day + 1) {
									this.maxDay = this.day + 1;
								}
								this.unlockLevel = 2;
								this.smsCount = 5;
								break;
							}
							default: {
								break;
							}
						}
						this.sprite = new SpriteSheet(this.midlet, "/game.png");
						this.state = 90;
						this.frame = 0;
						(new SaveTask(this, this.selection - 4, 92)).start();
						return;
					}
					case -2:
					case KEY_NUM8: {
						++this.selection;
						if (this.unlockLevel == 1 && this.selection == 7) {
							++this.selection;
						}
						if (this.selection > 8) {
							this.selection = 5;
						}
						break;
					}
					case -1:
					case KEY_NUM2: {
						--this.selection;
						if (this.unlockLevel == 1 && this.selection == 7) {
							--this.selection;
						}
						if (this.selection < 5) {
							this.selection = 8;
						}
						break;
					}
					default: {
						break;
					}
				}
				return;
			}
			default: {
				return;
			}
		}
	}

	protected final void keyReleased(final int keyCode) {
	}

	private void updateGame() {
		// Converts the cursor cell to pixels at 17 pixels per cell. For example, cell (2, 3)
		// becomes (56, 68).
		this.targetX = this.cursorX * 17 + 22;
		this.targetY = this.cursorY * 17 + 17;
		// The grid advances one step every play tick before the outcome is checked.
		this.grid.flow();
		if (this.active) {
			// The day counts as cleared when grid.wetCells is 0. Players with unlockLevel 2 go to
			// the save-recording prompt (82); others go to the offer screen (91).
			if (this.grid.wetCells == 0) {
				this.frame = 0;
				this.inProgress = false;
				this.chances = 3;
				if (this.unlockLevel == 2) {
					this.current = 30;
					this.state = 10;
					this.future = 82;
				}
				else {
					this.current = 30;
					this.state = 10;
					this.future = 91;
				}
			}
			else if (this.dropsLeft == 0 || this.timeLeft <= 0) {
				this.frame = 0;
				--this.chances;
				if (this.chances > 0) {
					this.current = 30;
					this.state = 10;
					this.future = 28;
				}
				else {
					this.chances = 3;
					// Tier 2 goes to the assist menu chosen by the day's unlock flags, while the
					// other tiers get the answer offer screen (92).
					if (this.unlockLevel == 2) {
						this.current = 30;
						this.state = 10;
						if (this.unlocks[this.day][0] == 1 && this.unlocks[this.day][1] == 1) {
							this.future = 25;
						}
						else if (this.unlocks[this.day][0] == 1) {
							this.future = 26;
						}
						else if (this.unlocks[this.day][1] == 1) {
							this.future = 27;
						}
					}
					else {
						this.current = 30;
						this.state = 10;
						this.future = 92;
					}
				}
			}
		}
		// Counts down on every play tick. Once a transition sets state 10, this method stops being
		// called, so the clock freezes.
		--this.timeLeft;
	}

	/**
	 * Each tick advances the grid and, while the board is not cleared, applies the next entry of
	 * `moves`, one drop per tick. A cleared board goes to the clearing talk for both playback
	 * states, since `current` 80 shares its release case with 81.
	 */
	private void updateReplay() {
		this.grid.flow();
		if (this.active) {
			if (this.grid.wetCells == 0) {
				this.current = 80;
				this.state = 10;
				this.future = 45;
				return;
			}
			// Counted down only so the HUD tracks the replayed drops.
			--this.dropsLeft;
			this.grid.drop(this.moves[this.index][0], this.moves[this.index][1]);
			++this.index;
		}
		// Points the target at the move just replayed.
		this.targetX = this.moves[this.index - 1][0] * 17 + 22;
		this.targetY = this.moves[this.index - 1][1] * 17 + 17;
	}

	public final void run() {
		// Each pass handles one tick for the current state, repaints, and sleeps out the rest of
		// the 100 ms.
		while (!this.stopped) {
			final long tickStart = System.currentTimeMillis();
			switch (this.state) {
				case 5: {
					// The title counter cycles from 0 to 60.
					if (this.frame < 60) {
						++this.frame;
						break;
					}
					this.frame = 0;
					break;
				}
				// State 10 is the loading transition. "current" names the screen being left and
				// "future" the screen to enter. This tick first frees what "current" held, then
				// loads what "future" needs and switches "state" to it. A caller only sets the
				// three fields and never loads or frees resources itself. The tick holds the lock
				// that keyPressed holds, so it never reads a "future" that a key has not yet set.
				case 10: synchronized (this) {
					// Only screens that hold images or a page position have a release case. The
					// assist, chances, save, wait and offer screens fall through to the default
					// case.
					switch (this.current) {
						case 5: {
							this.releaseTitleImage();
							break;
						}
						case 20: {
							this.backgroundImage = null;
							this.page = 0;
							break;
						}
						case 24: {
							this.backgroundImage = null;
							break;
						}
						case 30: {
							this.releaseGame();
							break;
						}
						// The failure and win screens hold nothing to free, so only the loading
						// dots advance.
						case 40: {
							++this.offset;
							this.repaint();
							break;
						}
						case 45: {
							this.backgroundImage = null;
							this.page = 0;
							break;
						}
						case 50: {
							++this.offset;
							this.repaint();
							break;
						}
						case 60: {
							this.releaseMenuImages();
							break;
						}
						case 80:
						case 81: {
							this.releaseGame();
							break;
						}
						default: {
							break;
						}
					}
					switch (this.future) {
						case 15: {
							try {
								// State 15 does not draw this picture; it is loaded here because
								// the next screen, the opening talk (20), draws it.
								if (this.day == 0) {
									this.backgroundImage = Image.createImage("/pic0.png");
								}
								else {
									this.backgroundImage = Image.createImage("/menu1.png");
								}
							}
							catch (IOException ex) {
								ex.printStackTrace();
							}
							this.frame = 0;
							this.state = 15;
							break;
						}
						case 24: {
							try {
								this.backgroundImage = Image.createImage("/gamehelp.png");
							}
							catch (IOException ex) {
								ex.printStackTrace();
							}
							this.frame = 0;
							this.state = 24;
							break;
						}
						case 25: {
							// Entering an assist menu ends any parked session and highlights its
							// first entry.
							this.inProgress = false;
							this.selection = 5;
							this.state = 25;
							break;
						}
						case 26: {
							this.inProgress = false;
							this.selection = 5;
							this.state = 26;
							break;
						}
						case 27: {
							this.inProgress = false;
							this.selection = 5;
							this.state = 27;
							break;
						}
						// Play is reached through here on a new attempt or a retry, so clearing
						// `inProgress` makes `loadGame` start from a fresh board.
						case 28: {
							this.inProgress = false;
							this.state = 28;
							break;
						}
						case 30: {
							this.loadGame();
							this.state = 30;
							break;
						}
						case 40: {
							this.inProgress = false;
							this.state = 40;
							break;
						}
						case 45: {
							try {
								// The listed days have their own clearing picture, and every other
								// day uses menu1.
								switch (this.day) {
									case 4:
										this.backgroundImage = Image.createImage("/pic1.png");
										break;
									case 9:
										this.backgroundImage = Image.createImage("/pic2.png");
										break;
									case 11:
										this.backgroundImage = Image.createImage("/pic3.png");
										break;
									case 13:
										this.backgroundImage = Image.createImage("/pic4.png");
										break;
									case 14:
										this.backgroundImage = Image.createImage("/pic5.png");
										break;
									case 16:
										this.backgroundImage = Image.createImage("/pic6.png");
										break;
									case 18:
										this.backgroundImage = Image.createImage("/pic7.png");
										break;
									case 19:
										this.backgroundImage = Image.createImage("/pic8.png");
										break;
									default:
										this.backgroundImage = Image.createImage("/menu1.png");
										break;
								}
							}
							catch (IOException ex) {
								ex.printStackTrace();
							}
							this.frame = 0;
							this.state = 45;
							break;
						}
						case 50: {
							this.inProgress = false;
							this.state = 50;
							break;
						}
						case 60: {
							this.loadMenuImages();
							this.state = 60;
							this.menuScreen = 0;
							// The menu opens on Continue when a session is parked, and otherwise
							// on selection 1.
							if (this.inProgress) {
								this.selection = 0;
								break;
							}
							this.selection = 1;
							break;
						}
						case 80: {
							this.replayStarted = false;
							this.index = 0;
							// `loadGame` runs before `moves` is pointed at the day's solution,
							// since a non-resume load replaces `moves` with an empty array.
							this.loadGame();
							this.moves = WaterGrid.levels[this.day];
							this.state = 80;
							break;
						}
						case 81: {
							this.replayStarted = false;
							this.index = 0;
							this.loadGame();
							// `loadRecording` fills the array that `loadGame` has just allocated,
							// so the order of these two calls matters.
							this.loadRecording(this.day);
							this.state = 81;
							break;
						}
						case 82: {
							this.state = 82;
							break;
						}
						case 91: {
							this.selection = 5;
							this.state = 91;
							break;
						}
						case 92: {
							this.selection = 5;
							this.state = 92;
							break;
						}
						default: {
							break;
						}
					}
					this.offset = 0;
					break;
				}
				case 15: {
					++this.frame;
					// The day card lasts 30 ticks, about 3 seconds, unless a key cuts it short.
					if (this.frame >= 30) {
						this.frame = 0;
						this.state = 20;
					}
					break;
				}
				case 30: {
					this.updateGame();
					break;
				}
				case 40: {
					++this.frame;
					// The failure screen stays for 40 ticks, about 4 seconds, before returning to
					// the menu.
					if (this.frame >= 40) {
						this.current = 40;
						this.state = 10;
						this.future = 60;
					}
					break;
				}
				case 50: {
					++this.frame;
					if (this.frame >= 20) {
						this.frame = 0;
						this.current = 50;
						this.state = 10;
						this.future = 60;
					}
					break;
				}
				case 60: {
					++this.frame;
					if (this.frame == 120) {
						this.frame = 0;
					}
					break;
				}
				case 80: {
					if (this.replayStarted) {
						this.updateReplay();
					}
					break;
				}
				case 81: {
					if (this.replayStarted) {
						this.updateReplay();
					}
					break;
				}
				default: {
					break;
				}
			}
			this.repaint();
			// Keep each frame at about 100 ms
			final long elapsed = System.currentTimeMillis() - tickStart;
			// For example, a tick that took 30 ms sleeps for 70 ms, and one that took 120 ms does
			// not sleep at all.
			if (elapsed < 100L) {
				try {
					Thread.sleep(100L - elapsed);
				}
				catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		this.quit();
	}

	/**
	 * Writes a single record: `unlockLevel`, `maxDay` and then the 20×2 unlock flags, all as ints,
	 * for 42 ints or 168 bytes. The first save adds the record, and later saves overwrite record
	 * id 1, the id the store gives its first added record. Errors are only printed.
	 */
	private void saveProgress() {
		try {
			this.rs = RecordStore.openRecordStore("waterSave", true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
			outputStream.writeInt(this.unlockLevel);
			// The cap also changes the field itself, not just the value written.
			if (this.maxDay > 19) {
				this.maxDay = 19;
			}
			outputStream.writeInt(this.maxDay);
			for (int i = 0; i < this.unlocks.length; ++i) {
				for (int j = 0; j < this.unlocks[i].length; ++j) {
					outputStream.writeInt(this.unlocks[i][j]);
				}
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (this.rs.getNumRecords() == 0) {
				this.rs.addRecord(byteArray, 0, byteArray.length);
			}
			else {
				this.rs.setRecord(1, byteArray, 0, byteArray.length);
			}
			outputStream.close();
			this.rs.closeRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		this.rs = null;
	}

	/**
	 * Reads the same layout in the same order as `saveProgress`. An empty store leaves tier 0, day
	 * 0 and all flags cleared.
	 */
	private void loadProgress() {
		try {
			this.rs = RecordStore.openRecordStore("waterSave", true);
			if (this.rs.getNumRecords() == 0) {
				this.unlockLevel = 0;
				this.maxDay = 0;
				for (int i = 0; i < this.unlocks.length; ++i) {
					for (int j = 0; j < this.unlocks[i].length; ++j) {
						this.unlocks[i][j] = 0;
					}
				}
			}
			else {
				final byte[] record = this.rs.getRecord(1);
				final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(record));
				this.unlockLevel = inputStream.readInt();
				this.maxDay = inputStream.readInt();
				for (int k = 0; k < this.unlocks.length; ++k) {
					for (int l = 0; l < this.unlocks[k].length; ++l) {
						this.unlocks[k][l] = inputStream.readInt();
					}
				}
				inputStream.close();
			}
			this.rs.closeRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		this.rs = null;
	}

	/**
	 * Stores the 15 [x, y] rows of `moves` as 30 ints under record id `slot + 1`. On first use the
	 * store is filled with 20 placeholder records, one per day, each holding 14 pairs of zeros, so
	 * that every id from 1 to 20 exists before `setRecord`.
	 */
	private void saveRecording(final int slot) {
		try {
			this.rs = RecordStore.openRecordStore("waterRecorder", true);
			if (this.rs.getNumRecords() == 0) {
				for (int j = 0; j < 20; ++j) {
					final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					final DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
					for (int k = 1; k < 15; ++k) {
						for (int l = 0; l < 2; ++l) {
							outputStream.writeInt(0);
						}
					}
					final byte[] byteArray = byteArrayOutputStream.toByteArray();
					this.rs.addRecord(byteArray, 0, byteArray.length);
					outputStream.close();
				}
			}
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
			for (int i = 0; i < this.moves.length; ++i) {
				for (int j = 0; j < this.moves[i].length; ++j) {
					outputStream.writeInt(this.moves[i][j]);
				}
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			// Record ids start at 1, so day 0 uses record 1 and day 19 uses record 20.
			this.rs.setRecord(slot + 1, byteArray, 0, byteArray.length);
			outputStream.close();
			this.rs.closeRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		this.rs = null;
	}

	/**
	 * Reads ints from record `slot + 1` in row order into the existing `moves`, which must already
	 * be allocated. Errors are only printed.
	 */
	private void loadRecording(final int slot) {
		try {
			this.rs = RecordStore.openRecordStore("waterRecorder", true);
			final byte[] record = this.rs.getRecord(slot + 1);
			final DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(record));
			for (int j = 0; j < this.moves.length; ++j) {
				for (int k = 0; k < this.moves[j].length; ++k) {
					this.moves[j][k] = inputStream.readInt();
				}
			}
			inputStream.close();
			this.rs.closeRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		this.rs = null;
	}

	/**
	 * Keeps the default bytes when the store is empty or cannot be read.
	 */
	public final synchronized void loadSms() {
		final byte[] data = accessStore(true, null, "sms");
		if (data != null) {
			this.smsState = data;
		}
	}

	public final synchronized void saveSms() {
		// Writes a new two-byte array built from the current values.
		accessStore(false, new byte[] { this.smsState[0], this.smsState[1] }, "sms");
	}

	// Reads the first record when reading, otherwise recreates the store with the given data
	private static byte[] accessStore(final boolean read, final byte[] data, final String recordStoreName) {
		byte[] stored = null;
		if (data == null && !read) {
			return null;
		}
		// A write first deletes the store, so it is recreated holding only the new data as record
		// 1. A missing store makes the delete throw, and that is ignored.
		if (!read) {
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			}
			catch (Exception ex) {}
		}
		try {
			final RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
			if (store.getNumRecords() == 0) {
				if (!read) {
					store.addRecord(data, 0, data.length);
				}
			}
			else if (read) {
				stored = store.getRecord(1);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex) {}
		// Null when writing, when the store was empty, or when any record-store call failed, since
		// errors are swallowed.
		return stored;
	}

	/**
	 * This and the static methods below give other classes in the package access to private
	 * members of a canvas.
	 */
	static void loadProgressFor(final WaterCanvas canvas) {
		canvas.loadProgress();
	}

	static void saveProgressFor(final WaterCanvas canvas) {
		canvas.saveProgress();
	}

	/**
	 * Sets only `current`; the caller still has to set `future` and switch `state` to 10 for the
	 * transition to happen.
	 */
	static int setCurrentFor(final WaterCanvas canvas, final int current) {
		canvas.current = current;
		return current;
	}

	static int setFutureFor(final WaterCanvas canvas, final int future) {
		canvas.future = future;
		return future;
	}

	static int getDayOf(final WaterCanvas canvas) {
		return canvas.day;
	}

	static void saveRecordingFor(final WaterCanvas canvas, final int slot) {
		canvas.saveRecording(slot);
	}
}
