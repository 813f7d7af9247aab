; The "script" pack, entry 0, in assembly form (tools/mkdata.py assembles it).
; Command names and numbers: COMMANDS in tools/mkdata.py (42-73 go to CommandHandler, 0-40 run in the interpreter).
; "NAME!" sets bit 7: the script pauses after the command (write it on every pausing command).
; A command without operands gets a dummy u8 0.

block 0                 ; New game (main menu; GameScreen.newGame ran first)
  requestState 6        ; engine screen 6 = the game scene
  restartStage!         ; stage from database record 9 line levelIndex (0): load, curtain, play

block 1                 ; Continue (main menu)
  requestState 6
  switchState 13        ; scene mode 13: the load-slot screen

block 2                 ; a popup opened (MenuScreen.openTextPopup)
  openTipDialog!        ; draw the popup and take its keys until it closes

block 3                 ; exit code -11: a door to the next stage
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
  showHint 1            ; unlock 1 (shooting): popup 34, its close sets the unlock

block 12                ; exit code -31
  restartStage!

block 13                ; exit code -21: boss type 1 beaten (levelIndex was raised)
  switchState 4         ; scene mode 4: the puzzle; solved -> mode 15 -> key 5 -> block 8 (next stage)
