; The "script" pack, entry 0, in assembly form (tools/mkdata.py assembles it).
; Command names and numbers: COMMANDS in tools/mkdata.py (42-73 go to CommandHandler, 0-40 run in the interpreter).
; "NAME!" sets bit 7: the script pauses after the command (write it on every pausing command).
; A command without operands gets a dummy u8 0.
; "wait! N" lets N frames pass before the next command; "loop N" ... "next SLOT" runs the commands from
; SLOT (counted in operand slots from the block's start) N times; "call B" runs block B up to its "ret 0".

block 0                 ; New game (main menu; GameScreen.newGame ran first): the opening scene, then play
  requestState 6        ; engine screen 6 = the game scene
  startScene! 1         ; scene mode 1: a loading bar, then the script goes on
  playTheme 0           ; theme "st1"
  prepareMap 1 0        ; the scene's camera shows map 0 (chapter 1, level 0)
  switchState 8         ; scene mode 8: the map in full screen
  moveCamera 300 40
  loop 2                ; shake twice
  startShake 4 4
  wait! 40
  next 10               ; back to startShake (slot 10 of this block)
  playFlashTransition! 12 10  ; record 15 (12, 10) over the map, then a white flash
  switchState 5         ; scene mode 5: the cutscene canvas
  showPopup 1           ; popup picture 1 (gmenu_pic_08 image 0)
  setPopupOffset 0 0
  setPopupHeight 20
  growPopup 10 10       ; 20 -> 120 pixels high over ten frames
  wait! 12
  playTransition! 12 10 ; record 15 (12, 10) inside the popup
  loadScript 1          ; story_data 0: the dialogue lines
  initActors 2
  addActor 1 1          ; record 16 (1, 1): actor 0 slides in from the left
  addActor 1 2          ; record 16 (1, 2): actor 1 slides in from the right
  setActorVisible 1 0
  wait! 12
  dialogBubble! 1 1     ; line 1 in a bubble over actor 0
  setActorVisible 1 1
  replaceActor 1 3      ; record 16 (1, 3): actor 1 in another pose
  advance 1 4           ; actor 1 shows frame 4
  dialogPanel! 2 2      ; lines 2-3 in the bottom panel, portraits from the lines
  showTip! 2            ; story_data 1: the tip
  clearActors
  showPopup 0
  call 14               ; fade out
  playThemeJingle 1     ; "st2" once
  restartStage!         ; stage from database record 9 line levelIndex (0): load, curtain, play

block 1                 ; Continue (main menu)
  requestState 6
  switchState 13        ; scene mode 13: the load-slot screen

block 2                 ; a popup opened (MenuScreen.openTextPopup)
  openTipDialog!        ; draw the popup and take its keys until it closes

block 3                 ; exit code -11: a door to the next stage, after a short scene
  stopPlayer
  setPlayerState! 1     ; the player stands at the door; a frame passes, so the key that closed the banner is not the dialogue's
  loadScript 1
  dialogPanel! 4 1      ; line 4 in the bottom panel
  call 14               ; fade out
  restartStage!         ; next line of record 9 (levelIndex was raised)

block 4                 ; exit code -12: a door that ends the game
  switchState 16        ; the final banner, then the title

block 5                 ; exit code -13
  restartStage!

block 6                 ; exit code -14
  restartStage!

block 7                 ; exit code -15
  restartStage!

block 8                 ; exit code -22: boss type 2 beaten; also the solved puzzle (MenuScreen, sub-state 15, key 5)
  restartStage!

block 9                 ; exit code -23: boss type 3 beaten
  restartStage!

block 10                ; exit code -24: boss type 4 beaten
  restartStage!

block 11                ; event trigger (pickup type 8)
  setUnlockFlag 10 1    ; the trigger fires once
  showHint 11           ; unlock 11: popup 16 ("you found something"), its close sets the unlock

block 12                ; exit code -31
  restartStage!

block 13                ; exit code -21: boss type 1 beaten (levelIndex was raised)
  switchState 4         ; scene mode 4: the puzzle; solved -> mode 15 -> key 5 -> block 8 (next stage)

block 14                ; a subroutine (call 14): fade to black, then return
  startTransition! 1 0  ; command 60: menu transition type 1 (fade), direction 0
  ret 0
