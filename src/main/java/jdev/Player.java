package jdev;

/**
 * The player's unit: input, experience, the combo and skill state, and the countdowns that
 * MapUnit starts or waits on.
 */
public class Player extends MapUnit {
	boolean awaitingInput;
	int statPoints;
	/**
	 * Six slots: [0] item id, [3] the item's set, [4] weapon enhancement level.
	 */
	byte[][] equipment=new byte[6][9];
	byte[] ownedItems=new byte[32];
	/**
	 * The second held arrow, -1 for none: walking slides that way where it is blocked.
	 */
	int pushDirection=-1;
	int repeatCount;
	int critFlash;
	int comboCount;
	int comboTimer;
	int targetBarTimer;
	/**
	 * Target max hp, hp, level, id and rank digit.
	 */
	int[] targetInfo=new int[5];
	String targetName="";
	int recoveryTimer;
	int experience;
	private int lastKeys;
	
	public Player(Game game){
		super(game);
	}
	
	/**
	 * Counted once a tick, also while stunned.
	 */
	void countDown(){
		if(stamina>0) stamina--;
		if(bonusA>0) bonusA--;
		if(bonusB>0) bonusB--;
		if(sleepTimer>0) sleepTimer--;
		// The combo count resets when its timer reaches 0.
		if(comboTimer>0 && --comboTimer==0) comboCount=0;
		if(targetBarTimer>0 && --targetBarTimer==0) game.targetBarShown=false;
	}
	
	/**
	 * Adds experience. Each level needs level * 50 more; past it the player levels up.
	 */
	void gainExperience(int reward, boolean flag){
		experience+=reward;
		// Levels stop at 99. At level 3 with 400 experience: 150 is spent for level 4, 200 for
		// level 5, and 50 remains.
		while(state[5]<99 && experience>=state[5]*50){
			experience-=state[5]*50;
			loadTemplate(state[5]+1, templateId, true);
		}
	}
	
	/**
	 * One repeat of the repeated skill: its effect again.
	 */
	void consumeRepeat(){
		// The effect kind is column 3 of the skill's data.
		game.effectManager.spawnEffect(position[0], position[1], state[9], skillData[state[44]][3], state[44], this);
	}
	
	/**
	 * Arrows walk (action 1) and stop (action 0); a second held arrow is pushDirection. FIRE
	 * starts the combo, and a press while awaitingInput moves it to the next step. Number keys
	 * cast skills.
	 */
	void hookAction(int keys, boolean advanced){
		// pressed holds keys newly down since the last call. lastKeys is updated even on early
		// returns, so a held key never counts twice.
		int pressed=keys&~lastKeys;
		lastKeys=keys;
		if(state[10]==5) return;
		int dir=-1;
		// Recomputed every call, so letting go of the second arrow clears it.
		pushDirection=-1;
		for(int i=0;i<4;i++){
			// Key bits up, down, left, right as directions 2, 0, 3, 1.
			if((keys&(1<<i))!=0){
				int d=i==0 ? 2 : i==1 ? 0 : i==2 ? 3 : 1;
				// Order is up, down, left, right. Up with right gives dir 2 and pushDirection 1.
				if(dir<0) dir=d;
				else if(pushDirection<0) pushDirection=d;
			}
		}
		// During an attack FIRE only advances the combo step, and only while input is awaited.
		if(state[10]==3){
			if((pressed&GameScreen.KEY_FIRE)!=0 && awaitingInput){
				awaitingInput=false;
				state[12]++;
			}
			return;
		}
		// Other actions ignore input until they end.
		if(state[10]!=0 && state[10]!=1) return;
		if((pressed&GameScreen.KEY_FIRE)!=0){
			setAction(state[9], state[9], 3);
			return;
		}
		// The first number key whose skill is cast wins. A failed cast falls through to walking.
		for(int n=1;n<=9;n++){
			if((pressed&(GameScreen.KEY_NUMBER<<n))!=0 && game.effectManager.castSkill(this, n)) return;
		}
		if(dir>=0){
			// Walking into a wall marker ends update's tick before this hook, so the player stops
			// in front of one instead.
			short[] next=game.nextPosition(position[0], position[1], state[22], dir);
			MapUnit unit=game.unitAt(next[0], next[1], (flags>>16)&0xFF, (flags>>>24), this, true, null, 3);
			if(unit!=null && unit!=this && unit.frames==null){
				// The action is reset only when it or the facing changes, so the animation is not
				// restarted every tick.
				if(state[10]!=0 || state[9]!=dir) setAction(dir, dir, 0);
			}else if(state[10]!=1 || state[9]!=dir) setAction(dir, dir, 1);
		}else if(state[10]==1){
			setAction(state[9], state[9], 0);
		}
	}
	
	/**
	 * The dead player lies on frame 4 until the reset countdown brings it back through reset().
	 */
	void resetState(){
		// A countdown already running is not restarted.
		if(position[2]<=0) position[2]=60;
	}
}
