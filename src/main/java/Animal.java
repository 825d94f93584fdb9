public final class Animal extends GameObject
{
	public Animal nextAnimal, previousAnimal; // Double-linked list support.
	
	/**
	 * The animal this one mates with.
	 */
	public Animal mate;
	
	/**
	 * The animal this one fights with.
	 */
	public Animal target;
	
	/**
	 * The state the animal is currently in.
	 */
	public byte state;
	
	/**
	 * The phase of the current state.
	 */
	public byte phase;
	
	/**
	 * Time of the next dung drop. Long.MAX_VALUE = never.
	 */
	public long dungUntil;
	
	/**
	 * Time until the next sitting, waiting, walking, whatever.
	 * State matters here.
	 */
	public long actionUntil;
	
	/**
	 * Animation sequence index.
	 */
	public byte animSeq;
	
	/**
	 * Animation frame index.
	 */
	public byte frame;
	
	/**
	 * The current animations frame ID.
	 */
	public byte frameId;
	
	/**
	 * The direction when waiting. True = back.
	 */
	public boolean turningBack;
	
	/**
	 * Facing direction index: 0/1/2/3 = up/down/right/left.
	 */
	public byte facing;
	
	/**
	 * Flip graphics horizontally?
	 */
	public boolean isLeft;
	
	/**
	 * Is the animal eating something? True = do eating effect when animating.
	 */
	public boolean isEating;
	
	/**
	 * Is the animal in cooldown?
	 */
	public boolean cooling;
	
	/**
	 * isFighting: set while fighting. readyToMate: set when the need for company arms both
	 * partners for mating.
	 */
	public boolean isFighting, readyToMate;
	
	/**
	 * Cooldown time.
	 */
	public long cooldownUntil;
	
	/**
	 * Time for the next birth.
	 */
	public long breedUntil;
	
	/**
	 * Requests to sit (state 3) or to idle (state 7).
	 */
	public boolean wantsToSit, wantsToIdle;
	
	public boolean isStepping = false;
	
	public byte[] moveOffset = new byte[2];
	
	public long brushedUntil;
	
	public long washedUntil;
	
	public long playUntil;
	
	
	
	// ==========================
	
	/**
	 * Animal -> Animation sequence -> Frame sequence.
	 */
	public static byte[][][] animFrames =
	{
		// Elephant.
		{
			{6, 7, -1, -1}, {0, 1}, {0, 1, 3, 4}, {2}, {-1, 0, 1, 5}, {8, 6, 9, 6}, {10, 7, 11, 7}, {-1, 12, -1, 13}, {-1, 12, -1, 13},
		},
		
		// Pig.
		{
			{8, 9, -1, -1}, {0}, {3, 4, 5, 6, 5, 4}, {0, 1, 2}, {1, 16, 7}, {11, 10, 11, 12}, {14, 13, 14, 15}, {17, 16, 17, 18}, {17, 16, 17, 18}
		},
		
		// Cow.
		{
			{3, 4, -1, -1}, {1}, {-1, 2, 2, -1, 1, -1, 2, 2}, {0}, {1}, {5, 3, 6, 3}, {4, 7, 4, 8}, {-1, 9, -1, 10}, {-1, 9, -1, 10}
		},
		
		// Ostrich.
		{
			{6, 5, -1, -1}, {0}, {1, 2, 3, 2, 3}, {0}, {0, 4}, {6, 11, 6, 12}, {5, 7, 5, 8}, {-1, 9, -1, 10}, {-1, 9, -1, 10}
		},
	};
	// ===========================
	
	public static byte[][] speciesStats =
	{

		/*
		0-7					Desired share of each tile type (percent).
		8-13				Base slot values.
		16					Rank.
		17-20				Tolerated count of each species; 0 = hostile.
		21-27				Desired item amounts (percent).
		*/
		
		// Elephant.
		{
			0, 15, 70, 5,
			10, 0, 0, 0,
			10, 10, 10, 20,
			10, 40, 20, 2,
			
			120,
			2,
			1,
			0,
			1,
			
			0, 40, 0, 0,
			40, 0, 20,
		},
		
		// Pig.
		{
			0, 10, 85, 5,
			0, 0, 0, 0,
			10, 5, 5, 20,
			10, 50, 30, 2,
			
			80,
			1,
			4,
			0,
			1,
			
			0, 0, 0, 80,
			0, 0, 20,
		},
		
		// Cow.
		{
			83, 0, 0, 10,
			2, 5, 0, 0,
			30, 5, 5, 5,
			5, 50, 32, 0,
			
			75,
			0,
			0,
			2,
			1,
			
			0, 0, 60, 0,
			0, 10, 0,
		},
		
		// Ostrich.
		{
			0, 13, 0, 0,
			2, 0, 80, 5,
			20, 5, 10, 5,
			20, 40, 100, 6,
			
			100,
			1,
			1,
			1,
			3,
			
			70, 0, 0, 0,
			0, 20, 0,
		},
	};
	
	public final void updateLabel()
	{
		// Populate needs.
		int speciesIndex = icon - 33;
		// Slots come from columns 8..13 of the species row.
		for(int idx = 0; idx < 6; idx++)
			slotValues[idx] = speciesStats[speciesIndex][idx + 8];
		
		// Construct more arrays.
		for(int idx = 0; idx < actionDelays.length; idx++)
		{
			actionDelays[idx] = new int[3];
			actionTimes[idx] = new long[3];
		}
		
		// Randomise delays/cooldowns/other.
		long curTime = System.currentTimeMillis();
		
		rank = speciesStats[speciesIndex][16];
		
		statPeriod = 10 * (1 + ZooMIDlet.nextRandom(9));
		nextStatTime = curTime + statPeriod;
		needPeriod = 1000 * (1 + ZooMIDlet.nextRandom(4));
		nextNeedTime = curTime + needPeriod;
		
		actionDelays[0][0] = 1000 * (10 + ZooMIDlet.nextRandom(30));
		actionDelays[0][1] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		actionDelays[0][2] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		startActionTimer(0, 0);
		
		actionDelays[1][0] = 1000 * (30 + ZooMIDlet.nextRandom(60));
		actionDelays[1][1] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		actionDelays[1][2] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		startActionTimer(1, 0);
		
		actionDelays[2][0] = 1000 * (30 + ZooMIDlet.nextRandom(30));
		actionDelays[2][1] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		actionDelays[2][2] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		startActionTimer(2, 0);
		
		actionDelays[3][0] = 1000 * (60 + ZooMIDlet.nextRandom(60));
		actionDelays[3][1] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		actionDelays[3][2] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		startActionTimer(3, 0);
		
		actionDelays[4][0] = 1000 * (30 + ZooMIDlet.nextRandom(20));
		actionDelays[4][1] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		actionDelays[4][2] = 1000 * (10 + ZooMIDlet.nextRandom(20));
		startActionTimer(4, 0);
		
		needLevels[0] = 100;
		needLevels[1] = 100;
		needLevels[2] = 100;
		needLevels[3] = 100;
		needLevels[4] = 100;
		
		stats[3] = (calcAppeal() * 100) >> 16;
		if(stats[3] < 0)
			stats[3] = 0;
		
		stats[1] = 100;
		stats[2] = 100;
		stats[0] = calcWellbeing();
		
		dungUntil = Long.MAX_VALUE;
		breedUntil = Long.MAX_VALUE;
		
		// 0.5 in 16.16 fixed point.
		lastAppeal = 1 << 15; // 0.5
		
		// New animals skip pairing for two minutes.
		cooldownUntil = curTime + 120000; // Start cooldown.
		
		super.updateLabel(); // Last in this method.
	}
	
	/**
	 * Pushes this animal onto the head of the list before placing it.
	 */
	public final void placeInList(int x, int y, byte typeId)
	{
		previousAnimal = null;
		nextAnimal = GameScene.unitList;
		
		if(GameScene.unitList != null)
			GameScene.unitList.previousAnimal = this;
		GameScene.unitList = this;
		
		super.place(x, y, typeId, true);
	}
	
	/**
	 * @see GameObject#remove()
	 */
	public final void remove()
	{
		// Reset the attacker reference if it's this animal.
		if(GameScene.selectedUnit != null && GameScene.selectedUnit == this && state == 9 /*STATE_ATTACK*/)
			GameScene.selectedUnit = null;
		
		// Unlink.
		if(nextAnimal != null)
			nextAnimal.previousAnimal = previousAnimal;
		if(previousAnimal != null)
			previousAnimal.nextAnimal = nextAnimal;
		else
			GameScene.unitList = nextAnimal;
		
		nextAnimal = null;
		previousAnimal = null;
		
		// Clears the partner's back-link too, so no animal keeps pointing at a removed one.
		if(target != null)
		{
			target.target = null;
			target = null;
		}
		
		if(mate != null)
		{
			mate.mate = null;
			mate = null;
		}
		
		super.remove();
	}
	
	public final void update()
	{
		// rank is set to 0 just before an animal loses a fight and is removed, so a stale list
		// entry is skipped here.
		if(rank <= 0) // Don't update removed Animal objects.
			return;
		
		if(GameScene.selectedUnit != null && GameScene.selectedUnit == this && state == 9 /*STATE_ATTACK*/)
			GameScene.selectedUnit = null;
		
		long curTime = System.currentTimeMillis();
		cooling = cooldownUntil > curTime;
		
		if(!cooling)
		{
			// Look for a rival to fight and a mate.
			for(Animal rival = GameScene.unitList; rival != null && (target == null || mate == null); rival = rival.nextAnimal)
				if(rival != this && rival.cooldownUntil <= curTime)
				{
					// A rival becomes a target only if this species tolerates zero of the rival's
					// species. The link is always set on both sides.
					if(target == null && (rival.target == null) && (state != 9 /*STATE_ATTACK*/) && speciesStats[icon - 33][17 + rival.icon - 33] == 0)
					{
						rival.target = this;
						target = rival;
					}
					
					// Mates must share the species but differ in gender.
					if(mate == null && rival.icon == icon && rival.gender != gender && rival.mate == null && state != 8 /*STATE_MATE*/)
					{
						rival.mate = this;
						mate = rival;
					}
				}
		}
		
		updateNeeds();
		
		dispatchState();
		
		updateFrame(); // Must've been set up and prepared by the state method.
		
		updateQueue();
		
		// Always show the bite effect on type 4.
		isEating = state == 2 /*STATE_EAT*/ && (frame > 0 || type == 4);
	}
	
	public final void updateNeeds()
	{
		long curTime = System.currentTimeMillis();
		
		int count = actionDelays.length;
		int best = 0, bestEnergy = 0;
		
		for(int idx = 0; idx < count; idx++)
		{
			// Use up energy before anything else.
			if(needLevels[idx] > hungerMin[idx] && energy[idx] > 0 && actionTimes[idx][2] <= curTime)
			{
				startActionTimer(idx, 2);
				
				energy[idx] -= 12;
				
				if(energy[idx] < 0)
					energy[idx] = 0;
			}
			
			// Timer 0 is the initial delay and timer 1 the decay period. A need drops by one each
			// time both have run out.
			if(actionTimes[idx][0] <= curTime && actionTimes[idx][1] <= curTime)
			{
				startActionTimer(idx, 1);
				
				if(needLevels[idx] > -9)
					needLevels[idx]--;
				else
					needLevels[idx] = 0;
				
				// Mood effect.
				if(needLevels[idx] > hungerMin[idx])
					lastHappyTime[idx] = curTime;
				else if(curTime - lastHappyTime[idx] > cooldownMs[idx])
				{
					energy[idx] += 12;
					
					if(energy[idx] > 100)
						energy[idx] = 100;
				}
				
				// Reacts every ticksPerStep levels. With need 0 and step 10, that is at 90, 80, 70
				// and so on.
				if(needLevels[idx] < 100 && needLevels[idx] % ticksPerStep[idx] == 0)
				{
					if(mate == null && idx == 3 && GameScene.countUnits() == 4)
					{
						// Keep the need full unless a hostile species is present.
						int cagesNum = 0;
						for(int pdx = 17; pdx <= 20; pdx++)
							if(speciesStats[icon - 33][pdx] == 0 && GameScene.typeCounts[findIconIndex((byte)(pdx - 17 + 33))] != 0)
							{
								cagesNum = 1;
								break;
							}
					
						if(cagesNum == 0)
						{
							needLevels[idx] = 100;
						}
					}
				
					// A linked mate refills need 3 for both partners. At wellbeing 80 or more, it
					// arms both for mating.
					if(idx == 3 && mate != null)
					{
						needLevels[3] = 100;
						startActionTimer(3, 0);
						mate.needLevels[3] = 100;
						mate.startActionTimer(3, 0);
					
						if(stats[0] >= 80)
						{
							queueActionNow(6);
							mate.queueActionNow(6);
							readyToMate = mate.readyToMate = true;
						}
					}
					else
					{
						// Emote when running out of something.
						if(needLevels[idx] <= thresholdLow[idx])
							GameCanvas.showMessage(SaveData.getString(96),
										       	   label + SaveData.getString(textIds[idx]),
										       	   (byte)23, (byte)0);
						
						if(actionMap[idx] >= 0 && needLevels[idx] < thresholdHigh[idx])
						{
							queueActionNow(actionMap[idx]);
						}
					}
				}
			}
			
			if(energy[idx] > bestEnergy)
			{
				best = idx;
				bestEnergy = energy[idx];
			}
		}
		
		adjustNeed(best, bestEnergy);
		
		int wellbeing;
		
		// lastAppeal is 16.16, so 1 << 15 (0.5) gives 50.
		if((wellbeing = (lastAppeal * 100) >> 16) < 0)
			wellbeing = 0;
		
		// 3.
		if(nextStatTime < curTime)
		{
			// stats[3] moves at most one point per statPeriod toward the score percentage.
			if(wellbeing != stats[3]) // Step-wise.
			{
				if(wellbeing < stats[3])
					stats[3]--;
				else
					stats[3]++;
			
				if(stats[3] < 0)
					stats[3] = 0;
				else if(stats[3] > 100)
					stats[3] = 100;
			}
			
			nextStatTime = curTime + statPeriod;
		}
		
		// 1.
		stats[1] = needLevels[0];
		if(stats[1] < 0)
			stats[1] = 0;
		
		// 2.
		stats[2] = needLevels[1];
		if(stats[2] < 0)
			stats[2] = 0;
		
		int oldWellbeing = calcWellbeing();
		
		// 0.
		if(nextNeedTime < curTime)
		{
			// Income is paid once per needPeriod by wellbeing band: above 95, above 85 or above 80
			// earns; below 30 or below 40 costs.
			if((wellbeing = stats[0]) > 95)
				GameScene.score += 100;
			else if(wellbeing > 85)
				GameScene.score += 50;
			else if(wellbeing > 80)
				GameScene.score += 30;
			else if(wellbeing < 30)
				GameScene.score -= 100;
			else if(wellbeing < 40)
				GameScene.score -= 50;
			
			// stats[0] moves one point per needPeriod toward calcWellbeing. Above 80 it queues
			// action 0 on every multiple of 5.
			if(oldWellbeing != stats[0])
			{
				if(oldWellbeing > stats[0])
				{
					stats[0]++;
					
					if(stats[0] > 80 && stats[0] % 5 == 0)
						queueActionNow(0);
				}
				else
					stats[0]--;
			}
			
			nextNeedTime = curTime + needPeriod;
		}

		// Stage follows need level 2.
		stage = (byte)(100 - needLevels[2]);
	}
	
	public final void dispatchState()
	{
		switch(state)
		{
			case 2:
				updateEating();
				return;
			
			case 0:
				updateWalking();
				return;
			
			case 3:
				updateSitting();
				return;
			
			case 7:
				updateIdle();
				return;
			
			case 5:
				updateDroppingDung();
				return;
			
			case 4:
				updateFeeding();
				return;
			
			case 8:
				updateMating();
				return;
				
			case 9:
				updateAttacking();
				return;
			
			default:
				return;
		}
	}
	
	/**
	 * Event handler method: Tells the game what to do at the end of a state.
	 */
	public final void chooseNextAction()
	{
		phase = 0;
		turningBack = false;
		isEating = false;
		
		long curTime = System.currentTimeMillis();
		
		// Give birth when due.
		if(breedUntil < curTime)
		{
			breedUntil = Long.MAX_VALUE;
			
			Animal child = new Animal();
			child.placeInList(position[0], position[1], type);
			child.gender = gender;
			child.updateLabel();
			
			String alertText = SaveData.getString(108) + label
					+ SaveData.getString(109) + child.label
					+ SaveData.getString(110);
			GameCanvas.showMessage(SaveData.getString(96), alertText, (byte)23, (byte)0);
			GameScene.score += 3000;
		}

		// Order of priority: fight, mate, sit request, idle request, due dung, then a random
		// choice.
		if(target != null)
			setState((byte)9, -1);
		else if(readyToMate)
		{
			setState((byte)8, -1);
			readyToMate = false;
		}
		else if(wantsToSit)
		{
			setState((byte)3, -1);
			wantsToSit = false;
		}
		else if(wantsToIdle)
		{
			setState((byte)7, -1);
			wantsToIdle = false;
		}
		else if(dungUntil < curTime)
		{
			setState((byte)5, 3000);
			dungUntil = Long.MAX_VALUE;
		}
		else if(stats[2] < thresholdHigh[1] && ZooMIDlet.nextRandom(100) > 33)
		{
			setState((byte)7, -1);
		}
		else
		{
    		// Quarter of stats[1] against its complement and stats[0]. Ties fall through to
    		// sitting.
    		int eatRoll = stats[1] >> 2;
    		int walkRoll = 100 - eatRoll;
    		int sitRoll = stats[0];
	
    		eatRoll = ZooMIDlet.nextRandom(eatRoll);
    		walkRoll = ZooMIDlet.nextRandom(walkRoll);
    		sitRoll = ZooMIDlet.nextRandom(sitRoll);
	
    		if(eatRoll > walkRoll && eatRoll > sitRoll)
    			setState((byte)2, 5000 + ZooMIDlet.nextRandom(10) * 1000);
    		else if(walkRoll > eatRoll && walkRoll > sitRoll)
    			setState((byte)0, 3000);
    		else
    			setState((byte)3, -1);
    	}
	}
	
	/**
	 * Various type/mode setter method.
	 * @param newState The new state.
	 * @param duration Base duration with random variance; a negative value means no time limit.
	 */
	public final void setState(byte newState, int duration)
	{
		state = newState;
		phase = 0;
		frame = 0;
		isFighting = false;
		moveOffset[0] = moveOffset[1] = 0;
		
		if(duration < 0)
		{
			actionUntil = duration;
		}
		else
			actionUntil = System.currentTimeMillis() + duration + (duration >> 1) - ZooMIDlet.nextRandom(duration);
	}
	
	public final void updateWalking()
	{
		long curTime = System.currentTimeMillis();
		byte roll;
		
		switch(phase)
		{
			case 0:
				// Start a new directive by introducing variance to the walking direction.
				roll = (byte)ZooMIDlet.nextRandom(4);
				
				switch(facing)
				{
				case 0:
					if(roll != 0)
					{
						if(position[1] - 1 >= 0)
						{
							// The offset points back to the old tile and shrinks to zero in
							// stepMove, so the sprite slides into the new tile. X stays within
							// 1..width-2 and Y within 0..height-3.
							moveOffset[1] = 16; // Tile size.
							position[1]--;
						}
					}
					else
						facing = 2;
					break;
					
				case 1:
					if(roll != 0)
					{
						if((position[1] + 1) < ZooMIDlet.world.mapHeight - 2)
						{
							moveOffset[1] = -16;
							position[1]++;
						}
					}
					else
						facing = 3;
					break;
					
				case 2:
					if(roll != 0)
					{
						if((position[0] + 1) < ZooMIDlet.world.mapWidth - 1)
						{
							moveOffset[0] = -16;
							position[0]++;
						}
					}
					else
						facing = 1;
					break;
					
				case 3:
					if(roll != 0)
					{
						if((position[0] - 1) > 0)
						{
							moveOffset[0] = 16;
							position[0]--;
						}
					}
					else
						facing = 0;
				}
				
				// Set frame and animation mode, or idle a.k.a. stand.
				if(moveOffset[0] == 0 && moveOffset[1] == 0)
				{
					animSeq = 0;
				}
				else
				{
					animSeq = 5; // Walking.
					phase = 1;
				}
				
				frame = 0;
				phase = 1;
				return;
			
			case 1:
				stepMove();
				
				// Detect when reached destination and stop animating.
				if(moveOffset[0] == 0 && moveOffset[1] == 0)
				{
					phase = 2;
					animSeq = 0;
				}
				return;

			case 2:
				// Order a new action when the current is due.
				if(wantsToSit || wantsToIdle)
				{
					phase = 0;
					chooseNextAction();
				}
				else if(actionUntil < curTime)
				{
					chooseNextAction();
				}
				else // Repeated walk.
					phase = 0;
				return;
		}
		
		chooseNextAction();
	}
	
	public final void updateSitting()
	{
		long curTime = System.currentTimeMillis();
		
		switch(phase)
		{
			case 0:
				// Sit down first.
				frame = 0;
				phase = 1;
				animSeq = 2;
				return;
			
			case 1:
				// Detect that it finished and idle again.
				if(actionUntil > 0)
				{
					if(actionUntil < curTime)
					{
						chooseNextAction();
						return;
					}
					else
						frame = 1;
				}
		}
	}
	
	public final void updateEating()
	{
		long curTime = System.currentTimeMillis();
		
		switch(phase)
		{
			case 0:
				phase = 1;
				animSeq = 4;
				frame = 0;
				return;
			
			case 1:
				if(actionUntil < curTime)
				{
					// Timeout; Look somewhere else for a bit.
					phase = 2;
					actionUntil = curTime + 1000 + (1000 * ZooMIDlet.nextRandom(3));
					turningBack = true;
					return;
				}
				return;
			
			case 2:
				if(actionUntil < curTime)
				{
					chooseNextAction();
					return;
				}
				else
					return;
		}
		
		chooseNextAction();
	}
	
	/**
	 * Idle state behaviour method.
	 */
	public final void updateIdle()
	{
		long curTime = System.currentTimeMillis();
		
		switch(phase)
		{
			case 0:
				animSeq = 1;
				frame = 0;
				phase = 1;
				return;
			
			case 1:
				// Set the timer once if no duration was given.
				if(actionUntil < 0)
					actionUntil = curTime + 15000;
				
				phase = 2;
				return;
			
			case 2:
				if(
					(stats[2] >= thresholdLow[1] && playUntil < curTime)
					||
					(ZooMIDlet.nextRandom(100) > 33 && actionUntil < curTime)
				)
				{
					chooseNextAction();
					return;
				}
				else
					return;
		}
		
		chooseNextAction();
	}

	public final void updateDroppingDung()
	{
		long curTime = System.currentTimeMillis();
		int result = -1;
		int resultY = -1;
		
		switch(phase)
		{
			case 0:
				// Check the next tile in direction, or rotate.
				switch(facing)
				{
				case 0:
					if((position[1] + 1) < ZooMIDlet.world.mapHeight - 2)
					{
						result = position[0];
						resultY = position[1] + 1;
					}
					else
						facing = 2;
					break;
					
				case 1:
					if((position[1] - 1) >= 0)
					{
						result = position[0];
						resultY = position[1] - 1;
					}
					else
						facing = 3;
					break;
					
				case 2:
					if((position[0] - 1) > 0)
					{
						result = position[0] - 1;
						resultY = position[1];
					}
					else
						facing = 1;
					break;
					
				case 3:
					if((position[0] + 1) < ZooMIDlet.world.mapWidth - 1)
					{
						result = position[0] + 1;
						resultY = position[1];
					}
					else
						facing = 0;
				}
				
				if(result != -1 && resultY != -1)
				{
					// Place a new object on that tile.
					GameObject dung = new GameObject();
					dung.place(result, resultY, (byte)0, true);
					dung.updateLabel();
					GameScene.freeGrid[resultY][result]++;
					dung.stage = 100;
					dung.rank = needLevels[0];
					
					phase = 1;
				}
				
				animSeq = 0;
				return;
			
			case 1:
				if(actionUntil < curTime)
				{
					phase = 0;
					setState((byte)0, 5000);
					return;
				}
				return;
		}
		
		chooseNextAction();
	}
	
	/**
	 * State method for spending money to feed.
	 */
	public final void updateFeeding()
	{
		long curTime = System.currentTimeMillis();
		
		switch(phase)
		{
			case 0:
				facing = 2;
				animSeq = 3;
				isLeft = false;
				phase = 1;
				frame = 0;
				
				// Keeps x at or below width-3.
				if(position[0] > ZooMIDlet.world.mapWidth - 3)
					position[0]--;
				
				// Tile to screen: 16 pixels per tile, plus 8 to centre the popup.
				GameCanvas.showPopup("-$" + feedCost[icon - 33],
						(position[0] - ZooMIDlet.world.viewX) * 16 + 8,
						(position[1] - ZooMIDlet.world.viewY) * 16 + 8);
				return;
				
			case 1:
				if(actionUntil < curTime)
				{
					// Now randomise the new dung time and run a new action.
					dungUntil = curTime + 5000 + (1000 * ZooMIDlet.nextRandom(5));
					
					chooseNextAction();
					return;
				}
				else
					return;
		}
		
		chooseNextAction();
	}
	
	public final void updateMating()
	{
		if(mate == null) // No mate linked.
		{
			setState((byte)0, 5000); // Start walking.
			return;
		}
		
		long curTime = System.currentTimeMillis();
		
		switch(phase)
		{
			case 0:
				// Walk over to the mate.
				if(moveOffset[0] == 0 && moveOffset[1] == 0)
				{
					frame = 0;
					
					// Reached only with moveOffset at zero, so the position compares whole tiles.
					if(mate.position[0] == position[0] && mate.position[1] == position[1])
					{
						phase = 1;
						animSeq = 0;
						frame = 0;
						return;
					}
					
					int move = 0;
					
					// Pick the axis to move along.
					if(mate.position[0] != position[0] && mate.position[1] != position[1])
						move = ZooMIDlet.nextRandom(1);
					else if(mate.position[1] != position[1])
						move = 1;
					else
						move = 0;
					
					if(move == 0)
					{
						if(mate.position[0] > position[0])
						{
							facing = 2;
							move = -16;
							position[0]++;
						}
						else
						{
							facing = 3;
							move = 16;
							position[0]--;
						}
						
						moveOffset[0] = (byte)move;
					}
					else
					{
						if(mate.position[1] > position[1])
						{
							facing = 1;
							move = -16;
							position[1]++;
						}
						else
						{
							facing = 0;
							move = 16;
							position[1]--;
						}
						
						moveOffset[1] = (byte)move;
					}
					
					animSeq = 5; // Walking animation.
					stepMove();
					return;
				}
				else
				{
					stepMove();
					return;
				}
			
			case 1:
				if(mate.position[0] == position[0] && mate.position[1] == position[1])
				{
					// Proceeds when the partner is on this tile and has at least one axis settled.
					if(mate.moveOffset[0] == 0 || mate.moveOffset[1] == 0)
					{
						phase = 2;
						return;
					}
				}
				else
				{
					chooseNextAction();
					return;
				}
				return;
			
			case 2:
				queueActionNow(7);
				mate.queueActionNow(7);
				
				animSeq = 0;
				mate.animSeq = 0;
				
				phase = 3;
				mate.phase = 3;
				
				// Each partner gets its own 8+ second timer, so they may finish at different
				// times.
				actionUntil = curTime + 1000 * (8 + ZooMIDlet.nextRandom(5));
				mate.actionUntil = curTime + 1000 * (8 + ZooMIDlet.nextRandom(5));
				return;
			
			case 3:
				// Time out.
				if(actionUntil < curTime)
				{
					if(ZooMIDlet.nextRandom(2) == 1)
						setState((byte) 2, 10000);
					else
						setState((byte) 0, 5000);
					
					// Maybe a baby comes along.
					if(gender == 0 && ZooMIDlet.nextRandom(3) == 2)
						breedUntil = curTime + 120000;
					
					return;
				}
				return;
		}
		
		chooseNextAction();
	}
	
	public final void updateAttacking()
	{
		if(target == null) // No target linked.
		{
			isFighting = false;
			setState((byte)0, 5000);
			return;
		}
		
		long curTime = System.currentTimeMillis();
		
		switch(phase)
		{
			case 0:
				// Walk over to the target.
				if(moveOffset[0] == 0 && moveOffset[1] == 0)
				{
					frame = 0;
					
					if(target.position[0] == position[0] && target.position[1] == position[1])
					{
						phase = 1;
						animSeq = 0;
						frame = 0;
						return;
					}
					
					int move = 0;
					
					// Pick the axis to move along.
					if(target.position[0] != position[0] && target.position[1] != position[1])
						move = ZooMIDlet.nextRandom(1);
					else if(target.position[1] != position[1])
						move = 1;
					else
						move = 0;
					
					if(move == 0)
					{
						if(target.position[0] > position[0])
						{
							facing = 2;
							move = -16;
							position[0]++;
						}
						else
						{
							facing = 3;
							move = 16;
							position[0]--;
						}
						
						moveOffset[0] = (byte)move;
					}
					else
					{
						if(target.position[1] > position[1])
						{
							facing = 1;
							move = -16;
							position[1]++;
						}
						else
						{
							facing = 0;
							move = 16;
							position[1]--;
						}
						
						moveOffset[1] = (byte)move;
					}
					
					animSeq = 5; // Walking animation.
					stepMove();
					return;
				}
				else
				{
					stepMove();
					return;
				}
			
			case 1:
				if(target.position[0] == position[0] && target.position[1] == position[1])
				{
					if(target.moveOffset[0] == 0 || target.moveOffset[1] == 0)
					{
						phase = 2;
						return;
					}
				}
				else
				{
					chooseNextAction();
					return;
				}
				return;
			
			case 2:
				isFighting = true;
				target.isFighting = true;
				
				animSeq = 0;
				target.animSeq = 0;
				
				target.facing = 3;
				facing = 2;
				
				phase = 3;
				target.phase = 3;
				
				actionUntil = curTime + 1000 * (8 + ZooMIDlet.nextRandom(5));
				// Both fighters share one end time, so whichever checks first settles the fight.
				target.actionUntil = actionUntil;
				return;
				
			case 3:
				// Time out.
				if(actionUntil < curTime)
				{
					isFighting = false;
					
					// The higher or equal rank wins.
					if(target.rank <= rank)
					{
						target.rank = 0;
						target.remove();
						
						setState((byte)0, 5000);
						return;
					}
					
					rank = 0;
					remove();
					return;
				}
				return;
		}
		
		chooseNextAction();
	}

	public final void updateFrame()
	{
		isLeft = facing == 3;
		boolean forcedStop = false;

		int idx = icon - 33;
		// Walking (sequence 5) uses rows 5..8, one per facing. Every other sequence uses its own
		// row.
		byte seqLen = (byte)animFrames[idx][animSeq == 5 ? animSeq + facing : animSeq].length;
		
		switch(animSeq)
		{
			case 0:
				// Standing uses the facing as the frame index into row 0. Entries of -1 draw the
				// species icon from the atlas instead of the sheet.
				frame = facing;
				break;
			
			case 1:
				frame++;
				if(frame > seqLen - 1)
					frame = (byte)(seqLen - 1);
				break;
			
			case 2:
				frame++;
				if(frame > seqLen - 1)
				{
					// A sit with no time limit ends with its animation. With a limit, it loops
					// back to frame 1 until actionUntil runs out.
					if(actionUntil < 0) // No time limit: end with the animation.
					{
						frame = facing;
						animSeq = 0;
						forcedStop = true; // Immediate new action.
						break;
					}
					else
						frame = 1;
				}
				break;
			
			case 3:
				frame++;
				if(frame > seqLen - 1)
					frame = 0;
				break;
			
			case 4:
				if(!turningBack)
				{
					frame++;
					if(frame > seqLen - 1)
						frame = (byte)(seqLen - 1);
				}
				else
				{
					frame--;
					if(frame < 0)
						frame = 0;
				}
				break;
			
			case 5:
				frame++;
				if(frame > seqLen - 1)
					frame = 0;
				break;
		}
		
		frameId = animFrames[idx][animSeq == 5 ? animSeq + facing : animSeq][frame];
		
		// Centre the frame horizontally and align it to the tile bottom.
		if(GameScene.spriteSheets != null)
		{
			int frameWidth = frameId == -1 ? GameCanvas.spriteAtlas.getFrame(icon).getWidth() : GameScene.spriteSheets[idx].getFrame(frameId).getWidth();
			int frameHeight = frameId == -1 ? GameCanvas.spriteAtlas.getFrame(icon).getHeight() : GameScene.spriteSheets[idx].getFrame(frameId).getHeight();
		
			// Centres the frame in the 16-pixel tile and aligns its bottom to the tile. A 12x20
			// frame gives iconX 2 and iconY -4, so it is drawn above the tile.
			iconX = (byte)((16 - frameWidth) >> 1);
			iconY = (byte)(16 - frameHeight);
		}
		
		if(forcedStop) // Last because this may call a new action which then overrides previous stuff.
			chooseNextAction();
	}
	
	/**
	 * Moves the offset towards zero and re-places the object.
	 */
	public final void stepMove()
	{
		// Only one axis moves per call, by 4 pixels. A 16-pixel offset takes four calls: 16, 12,
		// 8, 4, 0.
		if(moveOffset[0] < 0)
		{
			moveOffset[0] += 4;
			if(moveOffset[0] > 0)
				moveOffset[0] = 0;
		}
		else if(moveOffset[0] > 0)
		{
			moveOffset[0] -= 4;
			if(moveOffset[0] < 0)
				moveOffset[0] = 0;
		}
		else if(moveOffset[1] < 0)
		{
			moveOffset[1] += 4;
			if(moveOffset[1] > 0)
				moveOffset[1] = 0;
		}
		else if(moveOffset[1] > 0)
		{
			moveOffset[1] -= 4;
			if(moveOffset[1] < 0)
				moveOffset[1] = 0;
		}
		
		// The flag stays set only while the object is re-placed at its tile.
		isStepping = true;
		
		super.remove();
		super.place(position[0], position[1], type, true);
		
		isStepping = false;
	}
	
	/**
	 * Restarts timer kind 0, 1 or 2 of a need with its delay.
	 */
	public final void startActionTimer(int idx, int kind)
	{
		int slot;
		switch(kind)
		{
			case 0:
				slot = 0;
				break;
			
			case 1:
				slot = 1;
				break;
			
			case 2:
				slot = 2;
				break;
			
			default:
				throw new IllegalArgumentException();
		}
		
		actionTimes[idx][kind] = System.currentTimeMillis() + actionDelays[idx][slot];
	}
	
	public int[]	stats = new int[4]; // 1 wellbeing + 3 affecting characteristics.
	
	public int[] slotValues = new int[6];
	
	public int[][] actionDelays = new int[5][];
	public long[][] actionTimes = new long[5][];
	public long[] lastHappyTime = new long[5];
	public byte[] needLevels = new byte[5];
	public int[] energy = new int[5];
	
	public int   lastAppeal;	 // Last appeal.
	public int   statPeriod; // stats[3] is updated every this amount of milliseconds.
	public long  nextStatTime;
	public int   needPeriod; // stats[0] is updated every this amount of milliseconds.
	public long  nextNeedTime;

	/**
	 * Action queued for each need, -1 = none.
	 */
	public static byte[] actionMap = {
		2, 1, -1, 3, 4,
	};
	
	public static byte[] thresholdLow = {
		30, 60, 60, 40, 50,
	};
	
	public static byte[] thresholdHigh = {
		90, 90, 80, 60, 80,
	};
	
	public static int[] cooldownMs = {
		1000 * 10, 1000 * 10, 0, 1000 * 10, 1000 * 10,
	};
	
	public static byte[] hungerMin = {
		0, 10, 60, -100, 5,
	};
	
	public static byte[] ticksPerStep = {
		10, 20, 20, 15, 25,
	};
	
	public static int[] textIds = {
		100, 99, 103, 102, 104,
	};
	
	public static int[] feedCost = {
		40, 35, 35, 50,
	};

	public int tickCount;
	
	/**
	 * Sets slot idx to its species base plus delta, clamped to 0..100, or 50..100 for slot 3. The
	 * difference is then taken from the other slots in proportion to their bases, so the six slots
	 * still sum to about 100. Elephant example: slot 0 base 10, delta 12 gives 22, and slot 5
	 * (base 40) becomes 40 - 12*40/90 = 35.
	 */
	public final void adjustNeed(int idx, int delta)
	{
		// A delta of exactly 100 leaves every slot unchanged.
		if(delta == 100)
			return;
		
		int origNeedLevel = speciesStats[icon - 33][idx + 8];
		int knownStatSum = 100 - origNeedLevel;
		slotValues[idx] = origNeedLevel + delta;
		
		int minimum = idx == 3 ? 50 : 0;
		if(slotValues[idx] > 100)
			slotValues[idx] = 100;
		else if(slotValues[idx] < minimum)
			slotValues[idx] = minimum;
		
		delta = slotValues[idx] - origNeedLevel;
		
		// Spread the change over the other slots.
		for(int jdx = 0; jdx < slotValues.length; jdx++)
			if(jdx != idx)
			{
				origNeedLevel = speciesStats[icon - 33][jdx + 8];
				slotValues[jdx] = origNeedLevel - ((delta * origNeedLevel) / knownStatSum);
			}
	}
	
	public final void updateAppeal()
	{
		int result = calcAppeal();
		int delta = result - lastAppeal;
		lastAppeal = result;
		
		if(delta < 0)
			queueActionNow(1);
		else if(delta > 0)
			queueActionNow(0);
	}
	
	/**
	 * Returns norm up to target; above it the value falls off, reaching 0 at four times target.
	 */
	public final int clampValue(int norm, int target)
	{
		if(norm <= target)
			return norm;
		
		if(target != 0)
			return (int)(((long)target * ((target << 2) - norm)) / ((target << 2) - target));
		
		return -norm;
	}

	/**
	 * Calculates the appeal of the territory for this species, in 16.16 fixed point.
	 */
	public final int calcAppeal()
	{
		GameScene gs = ZooMIDlet.world;
		byte[] items = GameScene.typeCounts;
		byte[] tiles = GameScene.tileCounts;
		int total = gs.mapWidth * gs.mapHeight;
		int outValue;

		byte[] refClone = speciesStats[icon - 33];
		int meanSum;
		int reqTrough;
		int reqResources;
		
		int part1 = 0; // Terrain score.
		int part2 = 0; // Item supply score.
		int part3 = 0; // Malus against hostiles.
		
		for(int idx = 0; idx <= 7; idx++)
		{
			// Share of the map covered by tile type idx, in 16.16. For example, 100 of 1000 tiles
			// gives 6553 (about 0.1).
			meanSum = (tiles[idx - 0] << 16) / total;
			// Wanted tile count, rounded up to a multiple of 4 below. For example, 15 percent of
			// 1000 tiles is 150, which rounds up to 152.
			reqTrough = ((refClone[idx] << 16) / 100) * total >> 16;
			
			final int MIN_TILES = 4;
			
			// Round up to a multiple of MIN_TILES.
			reqTrough = ((reqTrough + (MIN_TILES - 1)) / MIN_TILES) * MIN_TILES;
			
			reqResources = (reqTrough << 16) / total;
			
			part1 += clampValue(meanSum, reqResources);
		}
		
		// (1.0 + sum) / 2 in 16.16, so an empty terrain sum still yields 0.5.
		part1 = (65536 + part1) >> 1;
		
		int countSum = 0;
		int limit = 65536; // Supply left.
		int demandLeft = 65536;
		
		for(int idx = 21; idx <= 27; idx++)
		{
			meanSum = (items[findIconIndex((byte)(idx - 21 + 26))] << 16) / 7;
			
			// Round the demand to whole items.
			reqResources = ((((refClone[idx] << 16) / 100) * 7 + (1 << 15)) & ~0xFFFF) / 7;
			
			countSum += clampValue(meanSum, reqResources);
			demandLeft -= reqResources;
			limit -= meanSum;
		}
		
		// Unused supply and unmet demand are scored as one more slot, capped at the demand left.
		if(limit > demandLeft)
			limit = demandLeft;
		
		part2 = countSum + clampValue(limit, demandLeft);
		
		// Malus for hostiles.
		part3 = 100;
		for(int idx = 17; idx <= 20; idx++)
		{
			int species = idx - 17 + 33;
			meanSum = refClone[idx];
			
			// The animal counts itself among its own species, so a tolerance of N allows N others.
			if(species == icon)
				meanSum++;
			
			// Any one species over its tolerated count costs 30 percent. Only the first such
			// species counts.
			if(GameScene.typeCounts[findIconIndex((byte)species)] > meanSum)
			{
				part3 -= 30;
				break;
			}
		}
		
		if(GameScene.typeCounts[0] != 0)
			part3 -= 50;
		
		if(part3 < 0)
			part3 = 0;
		
		outValue = 192 * part1;
		
		// Weigh terrain by 3 (of 4) at total of 256 "weight".
		outValue = (outValue + 64 * part2) >> 8;
		
		outValue *= part3;
		outValue /= 100;
		
		return outValue;
	}
	
	/**
	 * Calculate wellbeing level from secondary stats.
	 */
	public final int calcWellbeing()
	{
		int result = stats[3] * getSlot(13) / 100;
		
		for(int idx = 0; idx < 5; idx++)
		{
			byte level = needLevels[idx];
			if(level < 0)
				level = 0;
			
			result += level * getSlot(idx + 8) / 100;
		}
		
		return result;
	}
	
	// ------------------------------------------
	
	public final int getSlot(int idx)
	{
		return slotValues[idx - 8];
	}
	
	public final void queueAction(int type, int duration)
	{
		// queueActionNow always passes 5001, so actions queued through it never set wantsToIdle or
		// wantsToSit. Only other durations turn kinds 1 and 0 into idle and sit requests.
		int deviance = 5001; // Marks an action queued without a request flag.
		if(duration != deviance)
		{
			if(type == 1)
			{
				wantsToIdle = true;
				wantsToSit = false;
			}
			else if(type == 0)
			{
				wantsToIdle = false;
				wantsToSit = true;
			}
		}
		
		byte[] kinds = queueKinds;
		long[] times = queueTimes;
		
		int size = queueSize;
		int head = queueHead;
		
		if(size > 0)
		{
			long curTime = System.currentTimeMillis();
			
			// The queue is an 8-slot ring masked with & 7. This is the tail slot. Its size is held
			// below 8 (see the check for 7), so head and tail never overlap.
			int off = (head + size - 1) & 7;
			
			if(kinds[off] == type)
			{
				long end = times[off];
				
				// A repeat of the tail's kind is merged rather than queued again. A running entry
				// is pushed to now + 2 * duration. With 5001 that is about 10 s from now.
				if(end > curTime) // Extend.
				{
					times[off] = curTime + (duration << 1);
					return;
				}
				else if(end < 0) // Not started yet.
				{
					// A tail entry that has not started stores the doubled length, still negated,
					// so it starts with twice the run.
					times[off] = -(duration << 1);
					return;
				}
			}
		}
		
		if(size == 7)
			return;
		
		int listIdx = (head + size) & 7;
		kinds[listIdx] = (byte)type;
		times[listIdx] = -duration; // Negative until started.
		queueOffsetX[listIdx] = 0;
		queueOffsetY[listIdx] = 0;
		
		queueSize = size + 1;
	}
	
	public final void queueActionNow(int type)
	{
		queueAction(type, 5001);
	}

	public byte[] queueKinds = new byte[8];
	public byte[] queueOffsetX = new byte[8];
	public byte[] queueOffsetY = new byte[8];
	public long[] queueTimes = new long[8];
	
	public int queueSize;
	public int queueHead;
	
	public final void updateQueue()
	{
		int head = queueHead;
		int size = queueSize;
		
		byte[] offsetX = queueOffsetX;
		// Up to three entries from the head are served per tick. The head's gesture rises a pixel
		// once its timer has run out, or while three entries wait. It is popped when it is more
		// than 30 pixels up. Entries behind it start their timers, rise to 12 pixels, and push
		// each entry ahead of them a pixel to the right.
		byte[] offsetY = queueOffsetY;
		long[] times = queueTimes;
		
		long curTime = System.currentTimeMillis();
		
		int rem = (size > 3) ? 3 : size;
		
		for(int idx = 0; idx < rem; idx++)
		{
			int order = (head + idx) & 7; // Wrap around.
			
			if(idx == 0 && (times[order] > 0 && times[order] < curTime || rem > 2))
			{
				if(--offsetY[order] < -30)
				{
					// Pop the head.
					if(--size == 0)
						head = 0;
					else
						head = (head + 1) & 7;
				}
			}
			else if(offsetY[order] > -12)
			{
				if(times[order] < 0)
					times[order] = curTime - times[order]; // Beginning action timer.
				offsetY[order]--;
				
				for(int jdx = 0; jdx < idx; jdx++)
					offsetX[(head + jdx) & 7]++;
			}
		}
		
		tickCount++;
		
		queueSize = size;
		queueHead = head;
	}
}
