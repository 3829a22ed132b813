/*
 * Drives a horizontal carousel of Menu items that can wrap around. setup stores the items and
 * speeds, and setItemWidth fixes the span between items. handleKey turns presses and releases of
 * keys 52 and 54 into slides. update is called each tick with the elapsed time: it moves
 * dragOffset toward scrollOffset, shifts it by wrapDistance when it passes either end, and
 * recomputes the 1-based selectedIndex. paint and paintSideImages then draw the items at
 * dragOffset and the arrow images beside them. Item n rests at offset -(n-1)*span, and release
 * frees the items and the image copies.
 */
import javax.microedition.lcdui.Graphics;

public final class CarouselView {
    /**
     * focusedSize and unfocusedSize are scroll speeds, applied as currentSize * elapsed / 1000
     * pixels per tick. currentSize holds whichever of the two the running slide uses.
     */
    private int focusedSize, unfocusedSize, currentSize;
    int arrowMargin, arrowOffsetY;
    /**
     * scrollOffset is the horizontal offset the running slide heads for, while dragOffset is the
     * offset actually drawn. setup zeroes both start values.
     */
    private int scrollOffset = -1;
    /**
     * Vertical centre row for items, recomputed on every slide start. advanceScroll uses it as the
     * second axis of its distance estimate.
     */
    private int targetOffset = -1;
	boolean circular;
    private boolean idle;
    private int spacing;
    private boolean hasSideImages;
    private int sideImageMode;
    /**
     * itemWidth is the horizontal step between items. Change it through setItemWidth so that
     * edgeOffset and wrapDistance follow.
     */
    int itemWidth, spareIndexA, spareIndexB, verticalShift;
    /**
     * dragBaseOffset is the last half-item or whole-item threshold that update has counted. Wrap
     * checks run each time dragOffset moves that far past it.
     */
    private int dragStartOffset = 0, dragBaseOffset = 0;
    int dragOffset = 0;
    private int firstItemWidth, lastItemWidth, endItemWidth, itemHeight;
    public int itemCount;
    /**
     * Item a slide started from. advanceScroll and tryScrollEdge read it to recognise slides that
     * cross the wrap point.
     */
    private int lastStartIndex;
    int selectedIndex;
    private int prevSelectedIndex;
    private boolean leftPressed, rightPressed;
    boolean animating;
    int navState;  // 0=idle, 1=single step, 2=continuous scroll while a key is held, 3=jump
    private boolean leftHeld, rightHeld, leftEnabled, rightEnabled;
    /**
     * 1 after key 52, which makes dragOffset grow toward lower item numbers. 2 after key 54, which
     * makes it shrink. 0 when no slide has a direction.
     */
    private int navDirection;
    int holdDelay = 250;
    /**
     * Counts down from holdDelay by elapsed while a key is held with auto-repeat on.
     */
    private int holdCountdown;
    /**
     * repeating means the hold countdown is armed. flinging means continuous scrolling with no
     * target. settling means the selection changed since the last press.
     */
    private boolean autoRepeat, repeating, flinging, settling;
    /**
     * edgeOffset is the resting offset of the last item and wrapDistance the length of the whole
     * strip. setItemWidth sets both.
     */
    int edgeOffset, wrapDistance;
    private Menu[] items, pendingItems;
    /**
     * Last positions at which paint drew each item, indexed like items.
     */
    private int[] itemScreenX, itemScreenY, itemCacheA, itemCacheB;
    /**
     * Shared by all instances. setup copies them when hasSideImages is set, so they must be loaded
     * before such a call.
     */
    static FrameImage primaryImagesA, primaryImagesB, primaryImagesC, primaryImagesD;
    static FrameImage secondaryImagesA, secondaryImagesB, secondaryImagesC, secondaryImagesD, secondaryImagesE;
    FrameImage sideLeftImage;
    private FrameImage sideRightImage, selectedLeftImage, selectedRightImage;
    static boolean imagesLoaded;
    /**
     * True during the first half-item of a step, when update checks thresholds every half item
     * instead of every whole item.
     */
    private boolean snapping;
    /**
     * Number of speed bands advanceScroll slows through near the target: 15 for a step, 16 after a
     * release, 30 for a jump.
     */
    private int frameCounter, stepsLeft;
    /**
     * Static, so it is shared across instances. jumpTo sets it to the target's zero-based index
     * when the jump must pass the end, and -1 otherwise.
     */
    private static int wrapCount;

    /**
     * Needs a non-null array of at least two items, because it reads items[1]. Starts with item 1
     * selected at offset 0 and no slide running. Example: screen width 240, baseSpeed 200 and
     * fastSpeed 400 give a focused speed of 240 and an unfocused speed of max(480, 400) = 480.
     */
    public final void setup(Menu[] items, boolean circular, boolean autoRepeat, boolean hasSideImages, boolean altImages, int extraMargin, int baseSpeed, int fastSpeed, int extraSpeed) {
		this.items = items;
		this.pendingItems = null;
		if (this.items != null) {
			this.itemScreenX = new int[this.items.length];
			this.itemScreenY = new int[this.items.length];
		}
		this.itemCount = this.items.length;
		// items[1] stands for every middle item when paint centres and culls. items[0] and the
		// last item are centred by their own widths.
		this.firstItemWidth = this.items[1].width;
		this.lastItemWidth = this.items[0].width;
		this.endItemWidth = this.items[this.itemCount - 1].width;
		this.itemHeight = this.items[1].height;
		this.dragOffset = 0;
		this.scrollOffset = this.dragOffset;
		this.targetOffset = 0;
		this.lastStartIndex = this.selectedIndex = 1;
		this.prevSelectedIndex = 1;
		this.circular = circular;
		this.autoRepeat = autoRepeat;
		this.idle = false;
		this.spacing = 0;
		this.leftHeld = false;
		this.rightHeld = false;
		this.leftEnabled = true;
		this.rightEnabled = true;
        // resetScrollState copies the old focusedSize into currentSize, so currentSize is set
        // again below once the new speed is known.
        this.resetScrollState();
        this.focusedSize = Math.max(Display.width(), baseSpeed);
        this.unfocusedSize = Math.max(Display.width() * fastSpeed / baseSpeed, fastSpeed);
        Math.max(Display.width() * extraSpeed / baseSpeed, extraSpeed);
        this.currentSize = this.focusedSize;
        this.hasSideImages = hasSideImages;
        this.sideImageMode = 2;
        if (hasSideImages) {
            if (altImages) {
                // Each view works on copies, which release later frees, while the shared statics
                // stay intact.
                this.sideLeftImage = primaryImagesD.copy();
                this.sideRightImage = secondaryImagesA.copy();
                this.selectedLeftImage = secondaryImagesD.copy();
                this.selectedRightImage = secondaryImagesE.copy();
            } else {
                this.sideLeftImage = primaryImagesB.copy();
                this.sideRightImage = primaryImagesC.copy();
                this.selectedLeftImage = secondaryImagesB.copy();
                this.selectedRightImage = secondaryImagesC.copy();
            }
            // The arrow animations start from their first frame.
            if (this.sideLeftImage != null) {
                this.sideLeftImage.setFrame(0);
                this.sideLeftImage.setFrameTime(0);
            }
            if (this.sideRightImage != null) {
                this.sideRightImage.setFrame(0);
                this.sideRightImage.setFrameTime(0);
            }
            // In side image mode 2 this is the gap between each arrow and its screen edge.
            this.arrowMargin = 4;
            this.arrowMargin += extraMargin;
            this.arrowOffsetY = 0;
        }
	}

    /**
     * After this, update and paint skip all item work because items is null; setup must run again
     * before items show.
     */
    public final void release() {
		if (this.items != null) {
			for (int i = 0; i < this.items.length; ++i) {
				this.items[i].dispose();
			}
			this.items = null;
		}
		if (this.itemScreenX != null) {
			this.itemScreenX = null;
		}
		if (this.itemScreenY != null) {
			this.itemScreenY = null;
		}
		if (this.itemCacheA != null) {
			this.itemCacheA = null;
		}
		if (this.itemCacheB != null) {
			this.itemCacheB = null;
		}
        if (this.sideLeftImage != null) {
            this.sideLeftImage.release();
            this.sideLeftImage = null;
        }

        if (this.sideRightImage != null) {
            this.sideRightImage.release();
            this.sideRightImage = null;
        }

        if (this.selectedLeftImage != null) {
            this.selectedLeftImage.release();
            this.selectedLeftImage = null;
        }

        if (this.selectedRightImage != null) {
            this.selectedRightImage.release();
            this.selectedRightImage = null;
        }

	}

    /**
     * Stops any slide and continuous scroll without moving dragOffset or changing selectedIndex.
     */
    public final void resetScrollState() {
        this.animating = false;
        this.repeating = false;
        this.flinging = false;
        this.currentSize = this.focusedSize;
        this.navState = 0;
        this.navDirection = 0;
    }

    /**
     * action 0 is a press and 1 a release. The key code is first mapped through Display.getAction,
     * and only the results 52 and 54 are handled.
     */
    public final void handleKey(int keyCode, int action) {
        int key = Display.getAction(keyCode);
        boolean allowed;
        switch(action) {
        case 0:
            switch(key) {
				case 52: {
					// Presses are ignored during a jump (state 3), while flinging, or while any
					// key is already held, because a press clears both enable flags.
					if ((this.navState == 0 || this.navState == 1 || this.navState == 2 && !this.flinging) && this.leftEnabled) {
						allowed = true;
						// Without wrapping, a left press does nothing on item 1 when idle. During
						// a step it also does nothing on item 1, or on item 2 while still in the
						// step's first half.
						if (!this.circular) {
							if (this.navState == 0 && this.selectedIndex == 1) {
								allowed = false;
							}

							if (this.navState == 1 && (this.selectedIndex == 1 || this.snapping && this.selectedIndex == 2)) {
								allowed = false;
							}
						}

						if (allowed) {
							this.leftPressed = true;
							// While a slide runs, tryScrollEdge retargets it, and the state
							// restarts as a single step only if a retarget case applied.
							if (this.animating) {
								if (this.tryScrollEdge(1)) {
									this.navState = 1;
									this.navDirection = 1;
									this.animating = true;
									// update switches to continuous scrolling once this countdown
									// has run out.
									if (this.autoRepeat) {
										this.repeating = true;
										this.holdCountdown = this.holdDelay;
									}

									this.settling = false;
								}
							} else {
								this.navState = 1;
								this.navDirection = 1;
								this.beginSlide(true);
								this.animating = true;
								if (this.autoRepeat) {
									this.repeating = true;
									this.holdCountdown = this.holdDelay;
								}

								this.settling = false;
							}
						}
					}

                    // Both enable flags drop on every press, allowed or not, so repeated press
                    // events while a key is down start nothing. update restores them once neither
                    // key is held.
                    this.leftHeld = true;
                    this.leftEnabled = false;
                    this.rightEnabled = false;
                    break;
                }

                case 54: {
                    // Mirror of the left key: direction 2 toward higher item numbers. Without
                    // wrapping it is blocked at the last item, or at itemCount-1 while in a step's
                    // first half.
                    if ((this.navState == 0 || this.navState == 1 || this.navState == 2 && !this.flinging) && this.rightEnabled) {
                        allowed = true;
                        if (!this.circular) {
                            if (this.navState == 0 && this.selectedIndex == this.itemCount) {
                                allowed = false;
                            }

                            if (this.navState == 1 && (this.selectedIndex == this.itemCount || this.snapping && this.selectedIndex == this.itemCount - 1)) {
                                allowed = false;
                            }
                        }

                        if (allowed) {
                            this.rightPressed = true;
                            if (this.animating) {
                                if (this.tryScrollEdge(2)) {
                                    this.settling = false;
                                    this.navState = 1;
                                    this.navDirection = 2;
                                    this.animating = true;
                                    if (this.autoRepeat) {
                                        this.repeating = true;
                                        this.holdCountdown = this.holdDelay;
                                    }
                                }
                            } else {
                                this.settling = false;
                                this.navState = 1;
                                this.navDirection = 2;
                                this.beginSlide(true);
                                this.animating = true;
                                if (this.autoRepeat) {
                                    this.repeating = true;
                                    this.holdCountdown = this.holdDelay;
                                }
                            }
                        }
                    }

                    this.rightHeld = true;
                    this.leftEnabled = false;
                    this.rightEnabled = false;
                }
            }
            break;
        // Releasing a key clears its pressed state and stops the hold countdown before it can
        // start continuous scrolling.
        case 1:
            switch(key) {
                case 52:
                    this.leftPressed = false;
                    this.leftHeld = false;
                    this.repeating = false;
                    // Only continuous scrolling started by this same key ends here. finishSlide
                    // picks the item to settle on, and with flinging cleared, update lets
                    // advanceScroll finish the move.
                    if (this.navState == 2 && this.navDirection == 1) {
                        this.flinging = false;
                        this.finishSlide();
                    }
                    break;

                case 54:
                    this.rightPressed = false;
                    this.rightHeld = false;
                    this.repeating = false;
                    if (this.navState == 2 && this.navDirection == 2) {
                        this.flinging = false;
                        this.finishSlide();
                    }
                    break;
            }
        }

    }

    /**
     * Call after setup, since it reads itemCount, and before update or a slide, which divide by
     * itemWidth + spacing. Example: 5 items of width 60 with spacing 0 give edgeOffset -240 and
     * wrapDistance 300.
     */
    public final void setItemWidth(int width) {
        this.itemWidth = width;
        this.edgeOffset = this.offsetForIndex(this.itemCount);
        this.wrapDistance = this.itemCount * (this.itemWidth + this.spacing);
    }

    public final void update(int elapsed) {
		if (this.items != null) {
			// Keys are re-enabled only once both are up.
			if ((!this.leftEnabled || !this.rightEnabled) && !this.leftHeld && !this.rightHeld) {
				this.leftEnabled = true;
				this.rightEnabled = true;
			}

			// a held key switches to continuous scrolling once the hold delay has run out
			if (this.animating && this.repeating && (this.holdCountdown > 0 || this.settling)) {
				this.holdCountdown -= elapsed;
				// settling is set further down whenever selectedIndex changes, and cleared by each
				// new press. Continuous scrolling therefore starts only after the delay has run
				// out and the selection has moved at least once; until then the countdown stays at
				// zero or below.
				if (this.holdCountdown <= 0 && this.settling) {
					this.repeating = false;
					this.flinging = true;
					this.navState = 2;
					this.currentSize = this.unfocusedSize;
				}
			}

			if (this.animating) {
				boolean finished = false;
				// Single steps and jumps move toward scrollOffset through advanceScroll.
				if (this.navState == 1 || this.navState == 3) {
					finished = this.advanceScroll(elapsed);
				} else if (this.navState == 2) {
					if (this.flinging) {
						// Continuous scrolling has no target: at speed 480 and elapsed 50,
						// dragOffset moves 24 pixels per tick.
						int step = this.currentSize * elapsed / 1000;
						switch (this.navDirection) {
							case 1:
								this.dragOffset += step;
								// Without wrapping, passing item 2's offset turns the fling into a
								// single step. With selectedIndex 2 and direction 1, beginSlide
								// aims at offset 0, which is item 1.
								if (!this.circular && this.dragOffset > this.offsetForIndex(2)) {
									this.flinging = false;
									this.selectedIndex = 2;
									this.navState = 1;
									this.beginSlide(false);
								}
								break;

							case 2:
								this.dragOffset -= step;
								// Mirror case: passing item itemCount-1 turns into a final step
								// onto the last item.
								if (!this.circular && this.dragOffset < this.offsetForIndex(this.itemCount - 1)) {
									this.flinging = false;
									this.selectedIndex = this.itemCount - 1;
									this.navState = 1;
									this.beginSlide(false);
								}
								break;
						}
					} else {
						finished = this.advanceScroll(elapsed);
					}
				}

				// advanceScroll stops short instead of overshooting, so on arrival dragOffset is
				// put exactly on scrollOffset and the view returns to idle at focused speed.
				if (finished) {
					this.lastStartIndex = this.selectedIndex;
					this.prevSelectedIndex = this.selectedIndex;
					this.dragOffset = this.scrollOffset;
					this.currentSize = this.focusedSize;
					this.navState = 0;
					this.animating = false;
				} else if (this.navState == 1) {
					// In a step's first half, each half item crossed is counted. When dragOffset
					// reaches 0 or more (currentIndex -1), the strip shifts down by wrapDistance
					// so the same picture is drawn at the far end. The target then becomes the
					// last item's offset, unless it is already item itemCount-1's.
					if (this.snapping) {
						switch (this.navDirection) {
							case 1:
								if (this.dragOffset >= this.dragBaseOffset + (this.itemWidth >> 1)) {
									this.dragBaseOffset += this.itemWidth >> 1;
									if (this.currentIndex() == -1) {
										this.dragOffset -= this.wrapDistance;
										this.dragBaseOffset -= this.wrapDistance;
										if (this.scrollOffset != this.offsetForIndex(this.itemCount - 1)) {
											this.scrollOffset = -(this.itemCount - 1) * (this.itemWidth + this.spacing);
										}
									}

									this.snapping = false;
								}
								break;

							// Mirror case: once dragOffset passes beyond the last item's offset
							// (currentIndex itemCount-1), it shifts up by wrapDistance. The target
							// becomes 0 unless it is already item 2's offset.
							case 2:
								if (this.dragOffset <= this.dragBaseOffset - (this.itemWidth >> 1)) {
									this.dragBaseOffset -= this.itemWidth >> 1;
									if (this.currentIndex() == this.itemCount - 1) {
										this.dragOffset += this.wrapDistance;
										this.dragBaseOffset += this.wrapDistance;
										if (this.scrollOffset != this.offsetForIndex(2)) {
											this.scrollOffset = -0 * (this.itemWidth + this.spacing);
										}
									}

									this.snapping = false;
								}
								break;
						}
					}
				} else if (this.navState == 2) {
					switch (this.navDirection) {
						case 1:
							if (this.snapping) {
								if (this.dragOffset >= this.dragBaseOffset + (this.itemWidth >> 1)) {
									this.dragBaseOffset += this.itemWidth >> 1;
									if (this.currentIndex() == -1) {
										this.dragOffset -= this.wrapDistance;
										this.dragBaseOffset -= this.wrapDistance;
										if (!this.flinging) {
											this.scrollOffset = -(this.itemCount - 1) * (this.itemWidth + this.spacing);
										}
									}

									this.snapping = false;
								}
							} else if (this.dragOffset >= this.dragBaseOffset + this.itemWidth) {
								this.dragBaseOffset += this.itemWidth;
								if (this.currentIndex() == -1) {
									this.dragOffset -= this.wrapDistance;
									this.dragBaseOffset -= this.wrapDistance;
									if (!this.flinging) {
										this.scrollOffset = -(this.itemCount - 1) * (this.itemWidth + this.spacing);
									}
								}
							}
							break;

						case 2:
							if (this.snapping) {
								if (this.dragOffset <= this.dragBaseOffset - (this.itemWidth >> 1)) {
									this.dragBaseOffset -= this.itemWidth >> 1;
									if (this.currentIndex() == this.itemCount - 1) {
										this.dragOffset += this.wrapDistance;
										this.dragBaseOffset += this.wrapDistance;
										if (!this.flinging) {
											this.scrollOffset = -0 * (this.itemWidth + this.spacing);
										}
									}

									this.snapping = false;
								}
							} else if (this.dragOffset <= this.dragBaseOffset - this.itemWidth) {
								this.dragBaseOffset -= this.itemWidth;
								if (this.currentIndex() == this.itemCount - 1) {
									this.dragOffset += this.wrapDistance;
									this.dragBaseOffset += this.wrapDistance;
									if (!this.flinging) {
										this.scrollOffset = -0 * (this.itemWidth + this.spacing);
									}
								}
							}
							break;
					}
				} else if (this.navState == 3) {
					switch (this.navDirection) {
						case 1:
							if (this.snapping) {
								if (this.dragOffset >= this.dragBaseOffset + (this.itemWidth >> 1)) {
									this.dragBaseOffset += this.itemWidth >> 1;
									if (this.currentIndex() == -1) {
										this.dragOffset -= this.wrapDistance;
										this.dragBaseOffset -= this.wrapDistance;
										if (wrapCount > 0) {
											this.scrollOffset = -wrapCount * (this.itemWidth + this.spacing);
										}
									}

									this.snapping = false;
								}
							} else if (this.dragOffset >= this.dragBaseOffset + this.itemWidth) {
								this.dragBaseOffset += this.itemWidth;
								if (this.currentIndex() == -1) {
									this.dragOffset -= this.wrapDistance;
									this.dragBaseOffset -= this.wrapDistance;
									if (wrapCount > 0) {
										this.scrollOffset = -wrapCount * (this.itemWidth + this.spacing);
									}
								}
							}
							break;

						// After a jump wraps in direction 2, a scrollOffset equal to jumpTo's
						// past-the-end value -itemCount*span becomes 0 (item 1). Otherwise it
						// becomes -wrapCount*span, the target's own offset. Example: with 5 items,
						// jumping from 4 to 2 starts at -7 spans and ends at -1 span.
						case 2:
							if (this.snapping) {
								if (this.dragOffset <= this.dragBaseOffset - (this.itemWidth >> 1)) {
									this.dragBaseOffset -= this.itemWidth >> 1;
									if (this.currentIndex() == this.itemCount - 1) {
										this.dragOffset += this.wrapDistance;
										this.dragBaseOffset += this.wrapDistance;
										if (this.scrollOffset == -(this.itemCount * (this.itemWidth + this.spacing))) {
											this.scrollOffset = 0;
										} else {
											this.scrollOffset = -wrapCount * (this.itemWidth + this.spacing);
										}
									}

									this.snapping = false;
								}
							} else if (this.dragOffset <= this.dragBaseOffset - this.itemWidth) {
								this.dragBaseOffset -= this.itemWidth;
								if (this.currentIndex() == this.itemCount - 1) {
									this.dragOffset += this.wrapDistance;
									this.dragBaseOffset += this.wrapDistance;
									if (this.scrollOffset != -(this.itemCount * (this.itemWidth + this.spacing))) {
										this.scrollOffset = -wrapCount * (this.itemWidth + this.spacing);
									} else {
										this.scrollOffset = 0;
									}
								}
							}
							break;
					}
				}
			}

			int span = this.itemWidth + this.spacing;
			int offset = this.dragOffset;
			// During a slide the half-span shift rounds toward the next item. Example: span 60 and
			// dragOffset -100 give -130 / 60 = -2 and selectedIndex 3, or -100 / 60 = -1 and index
			// 2 without a direction.
			if (this.navDirection == 1 || this.navDirection == 2) {
				offset -= span >> 1;
			}

			this.selectedIndex = -(offset / span) + 1;
			// Out-of-range results wrap. Example: 5 items, span 60, dragOffset -290 in direction 2
			// give offset -320 and index 6, which becomes 1.
			if (this.selectedIndex > this.itemCount) {
				this.selectedIndex = 1;
			} else if (this.selectedIndex < 1) {
				this.selectedIndex = this.itemCount;
			}

			if (this.prevSelectedIndex != this.selectedIndex) {
				this.settling = true;
			}

			this.prevSelectedIndex = this.selectedIndex;
		}

		// Arrow animations advance even when no items are set.
		if (this.hasSideImages) {
			if (this.sideLeftImage != null) {
				this.sideLeftImage.advance(elapsed);
			}
			if (this.sideRightImage != null) {
				this.sideRightImage.advance(elapsed);
			}
		}
	}

	/**
	 * Counts the whole or partial spans below zero, minus one. It returns -1 for any dragOffset of
	 * 0 or more, and itemCount-1 once dragOffset passes beyond the last item's offset. Example:
	 * span 60 and dragOffset -100 loop at -100 and -40, returning 1.
	 */
	private int currentIndex() {
		int span = this.itemWidth + this.spacing;
		int index = -1;
		for (int offset = this.dragOffset; offset < 0; offset += span) {
			++index;
		}

		return index;
	}

    /**
     * Moves dragOffset one tick toward scrollOffset and returns true when no further move is
     * needed. A move that would reach or pass the target is never applied; update then sets
     * dragOffset onto the target. Near the wrap point the target test is suspended until the
     * selection has crossed.
     */
    private boolean advanceScroll(int elapsed) {
        boolean finished = false;
        int dx = this.scrollOffset - this.dragOffset;
        int dy = this.targetOffset;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        int distance;
        // approximate length of (dx, dy) without a square root
        if ((distance = Math.max(absX, absY) + ((min << 7) - (min << 4) - (min << 3) >> 8)) != 0 && distance >= 0) {
            int speed = 0;
            if (this.navDirection == 1) {
                speed = this.currentSize;
            } else if (this.navDirection == 2) {
                speed = -this.currentSize;
            }

            // slow down in steps as the remaining distance shrinks
            int band = Display.width() >> 1 >> 5;
            int remaining = Math.abs(this.scrollOffset - this.dragOffset);
            for (int step = 1; step < this.stepsLeft; step++) {
                if (remaining <= step * band && remaining > (step - 1) * band) {
                    // Example: speed 480, stepsLeft 15 and 5 pixels left fall in band 2, so speed
                    // becomes 480 - 13 * 32 = 64. From (stepsLeft-1) bands out, full speed
                    // applies.
                    speed = speed - (this.stepsLeft - step) * (speed / this.stepsLeft);
                    break;
                }
            }

            if (speed != 0) {
                int move = speed * elapsed / 1000;
                // Each move is at least 3 pixels during a jump and 1 otherwise, so the slide
                // always makes progress.
                if (this.navState == 3) {
                    if (move == 0 || Math.abs(move) < 3) {
                        if (this.navDirection == 1) {
                            move = 3;
                        } else if (this.navDirection == 2) {
                            move = -3;
                        }
                    }
                } else if (move == 0 || Math.abs(move) < 1) {
                    if (this.navDirection == 1) {
                        move = 1;
                    } else if (this.navDirection == 2) {
                        move = -1;
                    }
                }

                if (this.navDirection == 1) {
                    // When the target is the last item and the slide started at item 1, 2 or
                    // itemCount, the strip must wrap. Once dragOffset reaches half an item past 0,
                    // it shifts down by wrapDistance, and moves continue without the target test
                    // until selectedIndex becomes itemCount.
                    if (this.scrollOffset == this.edgeOffset && (this.lastStartIndex == 2 || this.lastStartIndex == 1 || this.lastStartIndex == this.itemCount) && this.selectedIndex != this.itemCount) {
                        if (this.dragOffset >= this.itemWidth >> 1) {
                            this.dragOffset -= this.wrapDistance;
                        }
                        this.dragOffset += move;
                        return finished;
                    }
                    // When aiming at item itemCount-1 from item 1, a dragOffset above 0 has not
                    // wrapped yet, so it keeps moving until update shifts it.
                    if (this.scrollOffset == this.offsetForIndex(this.itemCount - 1) && this.lastStartIndex == 1) {
                        if (this.dragOffset > 0) {
                            this.dragOffset += move;
                            return finished;
                        }
                        if (this.dragOffset + move < this.scrollOffset) {
                            this.dragOffset += move;
                            return finished;
                        }
                    } else if (this.dragOffset + move < this.scrollOffset) {
                        this.dragOffset += move;
                        return finished;
                    }
                } else {
                    // With no direction, it returns false without moving.
                    if (this.navDirection != 2) {
                        return finished;
                    }
                    // Mirror wrap toward item 1: moves continue unchecked, and dragOffset jumps up
                    // by wrapDistance once it is half an item beyond the last item's offset.
                    if (this.scrollOffset == 0 && (this.lastStartIndex == this.itemCount - 1 || this.lastStartIndex == this.itemCount || this.lastStartIndex == 1) && this.selectedIndex != 1) {
                        this.dragOffset += move;
                        if (this.dragOffset <= this.edgeOffset - (this.itemWidth >> 1)) {
                            this.dragOffset = this.wrapDistance + this.dragOffset;
                        }
                        return finished;
                    }
                    // When aiming at item 2 from the last item, a dragOffset below edgeOffset has
                    // not wrapped yet.
                    if (this.scrollOffset == this.offsetForIndex(2) && this.lastStartIndex == this.itemCount) {
                        if (this.dragOffset < this.edgeOffset) {
                            this.dragOffset += move;
                            return finished;
                        }
                        if (this.dragOffset + move > this.scrollOffset) {
                            this.dragOffset += move;
                            return finished;
                        }
                    } else if (this.dragOffset + move > this.scrollOffset) {
                        this.dragOffset += move;
                        return finished;
                    }
                }
            }
            return true;
        }
        finished = true;
        return finished;
    }

    /**
     * 1-based index to resting offset. Example: span 60 gives 0 for item 1 and -120 for item 3.
     */
    private int offsetForIndex(int index) {
        return -(index - 1) * (this.itemWidth + this.spacing);
    }

	/**
	 * Starts a single step one item in navDirection from selectedIndex, which is first recomputed
	 * from dragOffset when recalculate is set. It wraps from item 1 to the last item and from the
	 * last item to item 1. Example: selectedIndex 3, span 60 and direction 1 give scrollOffset
	 * -60, which is item 2.
	 */
	private void beginSlide(boolean recalculate) {
		if (recalculate) {
			this.selectedIndex = -(this.dragOffset / (this.itemWidth + this.spacing)) + 1;
		}

		this.stepsLeft = 15;
		this.lastStartIndex = this.selectedIndex;
		this.prevSelectedIndex = this.selectedIndex;
		this.dragBaseOffset = this.dragOffset;
		this.snapping = true;
		switch (this.navDirection) {
		case 1:
			if (this.selectedIndex == 1) {
				this.scrollOffset = this.edgeOffset;
			} else {
				this.scrollOffset = -(this.selectedIndex - 1 - 1) * (this.itemWidth + this.spacing);
			}
			break;
		case 2:
			if (this.selectedIndex == this.itemCount) {
				this.scrollOffset = 0;
			} else {
				this.scrollOffset = -(this.selectedIndex + 1 - 1) * (this.itemWidth + this.spacing);
			}

			break;
		}

		// The same vertical centre formula that paint uses for y.
		this.targetOffset = 0 + Display.height() / 2 - this.itemHeight / 2 + this.verticalShift;
	}

	/**
	 * Retargets a slide already running when a key is pressed again, and returns whether a case
	 * applied; false leaves the slide unchanged. Cases that aim one item further also reset
	 * lastStartIndex, prevSelectedIndex and dragBaseOffset and set snapping, as beginSlide does.
	 */
	private boolean tryScrollEdge(int direction) {
		boolean result = false;
		this.stepsLeft = 15;
		switch (direction) {
		case 1:
			// Already wrapping toward the last item: push one item further, to item itemCount-1,
			// at fast speed.
			if ((this.lastStartIndex == 1 || this.lastStartIndex == this.itemCount) && this.scrollOffset == this.edgeOffset) {
				result = true;
				this.currentSize = this.unfocusedSize;
				this.scrollOffset = this.offsetForIndex(this.itemCount - 1);
			} else if (this.lastStartIndex == this.itemCount && (this.dragOffset < this.edgeOffset || this.dragOffset > 0)) {
				result = true;
				this.currentSize = this.focusedSize;
				this.scrollOffset = this.edgeOffset;
			} else if (this.scrollOffset > this.dragOffset && this.dragOffset > this.scrollOffset - (this.itemWidth + this.spacing)) {
				result = true;
				this.currentSize = this.unfocusedSize;
				if (this.lastStartIndex == 2 && this.dragOffset > this.offsetForIndex(2)) {
					this.scrollOffset = this.edgeOffset;
				} else if (this.snapping) {
					this.scrollOffset = -(this.selectedIndex - 2 - 1) * (this.itemWidth + this.spacing);
				} else {
					this.scrollOffset = -(this.selectedIndex - 1 - 1) * (this.itemWidth + this.spacing);
					this.lastStartIndex = this.selectedIndex;
					this.prevSelectedIndex = this.selectedIndex;
					this.dragBaseOffset = this.dragOffset;
					this.snapping = true;
				}
			} else if (this.scrollOffset < this.dragOffset && this.dragOffset < this.scrollOffset + (this.itemWidth + this.spacing)) {
				result = true;
				this.currentSize = this.focusedSize;
				if (this.snapping) {
					this.scrollOffset = -(this.selectedIndex - 1) * (this.itemWidth + this.spacing);
				} else {
					this.scrollOffset = -(this.selectedIndex - 1 - 1) * (this.itemWidth + this.spacing);
					this.lastStartIndex = this.selectedIndex;
					this.prevSelectedIndex = this.selectedIndex;
					this.dragBaseOffset = this.dragOffset;
					this.snapping = true;
				}
			}
			break;
		case 2:
			// Mirror of the cases above for direction 2: wrapping toward item 1 extends to item 2,
			// and the wrapped zone from item 1 aims back at 0.
			if ((this.lastStartIndex == this.itemCount || this.lastStartIndex == 1) && this.scrollOffset == 0) {
				result = true;
				this.currentSize = this.unfocusedSize;
				this.scrollOffset = this.offsetForIndex(2);
			} else if (this.lastStartIndex == 1 && (this.dragOffset < this.edgeOffset || this.dragOffset > 0)) {
				result = true;
				this.currentSize = this.focusedSize;
				this.scrollOffset = 0;
			} else if (this.scrollOffset < this.dragOffset && this.dragOffset < this.scrollOffset + (this.itemWidth + this.spacing)) {
				result = true;
				this.currentSize = this.unfocusedSize;
				if (this.lastStartIndex == this.itemCount - 1 && this.dragOffset < this.offsetForIndex(this.itemCount - 1)) {
					this.scrollOffset = 0;
				} else if (this.snapping) {
					this.scrollOffset = -(this.selectedIndex + 2 - 1) * (this.itemWidth + this.spacing);
				} else {
					this.scrollOffset = -(this.selectedIndex + 1 - 1) * (this.itemWidth + this.spacing);
					this.lastStartIndex = this.selectedIndex;
					this.prevSelectedIndex = this.selectedIndex;
					this.dragBaseOffset = this.dragOffset;
					this.snapping = true;
				}
			} else if (this.scrollOffset > this.dragOffset && this.dragOffset > this.scrollOffset - (this.itemWidth + this.spacing)) {
				result = true;
				this.currentSize = this.focusedSize;
				if (this.snapping) {
					this.scrollOffset = -(this.selectedIndex - 1) * (this.itemWidth + this.spacing);
				} else {
					this.scrollOffset = -(this.selectedIndex + 1 - 1) * (this.itemWidth + this.spacing);
					this.lastStartIndex = this.selectedIndex;
					this.prevSelectedIndex = this.selectedIndex;
					this.dragBaseOffset = this.dragOffset;
					this.snapping = true;
				}
			}
			break;
		}

		return result;
	}

	/**
	 * Picks where a continuous scroll settles after release, and leaves navState at 2 for update
	 * to finish through advanceScroll. Example for direction 2 with span 60 and selectedIndex 3:
	 * dragOffset -110 settles back at -120, and dragOffset -130 goes on to -180.
	 */
	private void finishSlide() {
		this.stepsLeft = 16;
		switch (this.navDirection) {
		case 1:
			// On item 1 with dragOffset already wrapped below edgeOffset, settle on the last item.
			if (this.selectedIndex == 1 && this.dragOffset < this.edgeOffset) {
				this.scrollOffset = this.offsetForIndex(this.itemCount);
			} else {
				int snapBack = -(this.selectedIndex - 1) * (this.itemWidth + this.spacing);
				if (this.dragOffset <= snapBack) {
					this.scrollOffset = snapBack;
				} else {
					this.scrollOffset = -(this.selectedIndex - 1 - 1) * (this.itemWidth + this.spacing);
				}
			}
			break;
		case 2:
			int snapBack = -(this.selectedIndex - 1) * (this.itemWidth + this.spacing);
			if (this.dragOffset >= snapBack) {
				this.scrollOffset = snapBack;
			} else {
				this.scrollOffset = -(this.selectedIndex + 1 - 1) * (this.itemWidth + this.spacing);
			}
		}

		this.targetOffset = 0 + Display.height() / 2 - this.itemHeight / 2 + this.verticalShift;
	}

    /**
     * Starts an animated jump from item index to item target, both 1-based. dragOffset is placed
     * on index at once, then moves in direction 2 at fast speed, over 30 bands with a 3-pixel
     * minimum per tick. A target below index, or target 1, is reached by passing the end, and
     * update rewrites scrollOffset on the wrap.
     */
    public final void jumpTo(int index, int target) {
        int offset;
        this.navDirection = 2;
        offset = this.selectedIndex = index;
        this.lastStartIndex = offset;
        this.prevSelectedIndex = offset;
        offset = -(index - 1) * (this.itemWidth + this.spacing);
        this.dragOffset = offset;
        this.dragBaseOffset = offset;
        this.dragStartOffset = offset;
        wrapCount = -1;
        this.scrollOffset = -((target - 1) * (this.itemWidth + this.spacing));
        if (this.navDirection == 1) {
            if (target > index) {
                wrapCount = target - 1;
                this.scrollOffset = -this.scrollOffset;
            }
        } else if (this.navDirection == 2) {
            if (target == 1) {
                // One strip past item 1's offset; the wrap in update turns it into 0.
                this.scrollOffset = -(this.itemCount * (this.itemWidth + this.spacing));
            } else if (target < index) {
                wrapCount = target - 1;
                this.scrollOffset = -((this.itemCount - 1 + (index - 1)) * (this.itemWidth + this.spacing));
            }
        }

        this.targetOffset = 0 + Display.height() / 2 - this.itemHeight / 2 + this.verticalShift;
        this.currentSize = this.unfocusedSize;
        this.frameCounter = 0;
        this.stepsLeft = 30;
        this.navState = 3;
        this.animating = true;
        this.snapping = true;
    }

    /**
     * index is zero-based. Example: index 2 and span 60 give selectedIndex 3 and dragOffset -120.
     * scrollOffset and the slide state stay as they are.
     */
    public final void setIndexOffset(int index) {
		this.selectedIndex = index + 1;
		this.lastStartIndex = this.selectedIndex;
		this.prevSelectedIndex = this.selectedIndex;
		this.dragOffset = -index * (this.itemWidth + this.spacing);
	}

    /**
     * Draws each item at its layout slot plus dragOffset and skips any more than one middle-item
     * width off screen. Only drawn items update itemScreenX and itemScreenY, so hidden entries
     * keep their old values.
     */
    public final void paint(Graphics g) {
		if (this.items != null) {
			int screenWidth = Display.width();
			int screenHeight = Display.height();
			int offset = this.dragOffset;

			for (int i = 0; i < this.itemCount; ++i) {
				int x;
				if (i == 0) {
					x = (screenWidth >> 1) - (this.lastItemWidth >> 1);
				} else if (i == this.itemCount - 1) {
					x = i * this.itemWidth + (screenWidth >> 1) - (this.endItemWidth >> 1);
				} else {
					x = i * this.itemWidth + (screenWidth >> 1) - (this.firstItemWidth >> 1);
				}

				int y = 0 + (screenHeight >> 1) - (this.itemHeight >> 1) + this.verticalShift;
				int drawX;
				// Scrolled beyond the last item: item 0 is drawn one strip further right, after
				// it. Example: wrapDistance 300 and dragOffset -270 give an offset of 30.
				if (i == 0 && this.dragOffset < this.edgeOffset) {
					offset = this.dragOffset + this.wrapDistance;
					drawX = x + offset;
				} else if (i == this.itemCount - 1 && this.dragOffset > 0) {
					offset = this.wrapDistance - this.dragOffset;
					drawX = x - offset;
				} else {
					offset = this.dragOffset;
					drawX = x + offset;
				}

				if (drawX > -this.firstItemWidth && drawX < screenWidth + this.firstItemWidth && y > -this.itemHeight && y < screenHeight + this.itemHeight) {
					this.items[i].paint(g, drawX, y);
					this.itemScreenX[i] = drawX;
					this.itemScreenY[i] = y;
				}
			}

			// in circular mode the item past the end is also drawn next to the selected one
			if (this.circular) {
				if (this.selectedIndex == 1) {
					int x = -1 * this.itemWidth + screenWidth / 2 - this.firstItemWidth / 2;
					int y = 0 + screenHeight / 2 - this.itemHeight / 2 + this.verticalShift;
					// offset still holds the value from the loop's final pass, the one for the
					// last item.
					int drawX = x + offset;
					if (drawX > -this.firstItemWidth && drawX < screenWidth + this.firstItemWidth && y > -this.itemHeight && y < screenHeight + this.itemHeight) {
						this.items[this.itemCount - 1].paint(g, drawX, y);
					}
				} else if (this.selectedIndex == this.itemCount) {
					int x = this.itemCount * this.itemWidth + screenWidth / 2 - this.firstItemWidth / 2;
					int y = 0 + screenHeight / 2 - this.itemHeight / 2 + this.verticalShift;
					int drawX = x + offset;
					if (drawX > -this.firstItemWidth && drawX < screenWidth + this.firstItemWidth && y > -this.itemHeight && y < screenHeight + this.itemHeight) {
						this.items[0].paint(g, drawX, y);
					}
				}
			}

		}
	}

    /**
     * Draws the left and right arrows, or their pressed images while the matching key is pressed.
     * Nothing is drawn without side images or during a jump, and without wrapping the left arrow
     * is hidden on item 1 and the right on the last item.
     */
    public final void paintSideImages(Graphics g, boolean flag) {

        if (!this.hasSideImages) {
            return;
        }

        if (this.navState == 3) {
            return;
        }

        Frame frame = null;
        // The frame is fetched only for modes 0 and 1, which anchor the arrows to its corners;
        // mode 2 never reads it.
        switch(this.sideImageMode) {
            case 0:
                frame = primaryImagesA.getFrame();
                break;
            case 1:
                frame = primaryImagesA.getFrame();
        }

        boolean showLeft = false;
        boolean showRight = false;
        if (this.circular) {
            showLeft = true;
            showRight = true;
        } else {
            if (this.selectedIndex > 1) {
                showLeft = true;
            }

            if (this.selectedIndex < this.itemCount) {
                showRight = true;
            }
        }

        if (showLeft) {
            switch(this.sideImageMode) {
                case 0:
                    this.sideLeftImage.draw(g, frame.x, frame.y);
                    break;
                case 1:
                    this.sideLeftImage.draw(g, frame.x, frame.y + frame.height - this.sideLeftImage.getHeight());
                    break;
                // Mode 2, which setup selects, centres the arrow vertically at arrowMargin from
                // the left edge. The pressed image is placed by the unpressed image's height.
                case 2: {
                    int x = this.arrowMargin;
                    int y;
                    if (this.leftPressed) {
                        y = (Display.height() >> 1) - (this.sideLeftImage.getHeight() >> 1) + this.arrowOffsetY;
                        this.selectedLeftImage.draw(g, x, y);
                    } else {
                        y = (Display.height() >> 1) - (this.sideLeftImage.getHeight() >> 1) + this.arrowOffsetY;
                        this.sideLeftImage.draw(g, x, y);
                    }
                }
            }
        }

        if (showRight) {
            switch(this.sideImageMode) {
                case 0:
                    this.sideRightImage.draw(g, frame.x + frame.width - this.sideRightImage.getWidth(), frame.y);
                    break;
                case 1:
                    this.sideRightImage.draw(g, frame.x + frame.width - this.sideRightImage.getWidth(), frame.y + frame.height - this.sideRightImage.getHeight());
                    break;
                // The right arrow sits arrowMargin in from the right edge, placed by its own
                // width.
                case 2: {
                    int x = Display.width() - this.sideRightImage.getWidth() - this.arrowMargin;
                    int y;
                    if (this.rightPressed) {
                        y = (Display.height() >> 1) - (this.sideRightImage.getHeight() >> 1) + this.arrowOffsetY;
                        this.selectedRightImage.draw(g, x, y);
                    } else {
                        y = (Display.height() >> 1) - (this.sideRightImage.getHeight() >> 1) + this.arrowOffsetY;
                        this.sideRightImage.draw(g, x, y);
                    }
                }
            }
        }
    }

}
