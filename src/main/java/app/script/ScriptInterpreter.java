/*
 * Runs a bytecode script one block at a time. ScriptLoader supplies block start offsets and
 * parallel arrays of opcodes, operand types and operand data; run decodes each instruction's
 * operands into static argument buffers and then executes it. Operand types 0, 1 and 2 name a
 * register bank (per-instance frame, shared global, shared temporary), while 32, 48, 64 and 80 are
 * immediates. Most arithmetic results go to a fixed global slot or to an explicit destination
 * register.
 */
package app.script;

import app.game.GameCanvas;
import app.stage.GameEngine;

public final class ScriptInterpreter {
	// 各アドレスの引数書き出し用変数（ローカル、グローバル、一時）
	
	// arg index
	private static int[] argIndexes;
	// arg type
	private static int[] argTypes;
	// arg value
	private static int   argValues[];
	
	// arg number
	private static int argCount = 0;
	// global register
	private static int[] globalRegister;
	// temporary register
	private static int[] temporaryRegister;
	// register bank
	private int[][] registers;
	// routine stack
	private int[] stack;
	//  routine depth
	private int routineDepth = 0;
	// pointer
	private int pointer;
	// frame
	private int[] frame;
	// is over
	public boolean finished;
	// game engine reference
	private GameEngine engine;
	// running flag
	private boolean running;
	// block start offsets
	private short[] blockStarts;
	// opcodes
	private int[] opcodes;
	// operand type
	private int[]   operandTypes;
	// operand data
	private int[]  operandData;

    /**
     * Must run before any interpreter is built, because the constructor captures these arrays; all
     * instances share them, and an instruction holds at most 8 operands.
     */
    public static void initStatics() {
      temporaryRegister= new int[1];
      globalRegister= new int[26];
      argValues = new int[8];
      argTypes = new int[8];
      argIndexes = new int[8];
   }
   
	// constructor
	public ScriptInterpreter(GameEngine engine) {
		this.engine = engine;
		// Bank 0: slot 0 is the current block, 1 the loop counter, 2 the block op 5 restarts (-1
		// for none), 3 the remaining wait calls.
		frame = new int[8];
		registers = new int[3][];
		registers[1] = globalRegister;
		registers[2] = temporaryRegister;
		registers[0] = frame;
		routineDepth = 0;
		// routineDepth is incremented before each push, so slot 0 stays unused and 15 nested calls
		// fit.
		stack = new int[16];

	}

	// set program
	public final void setProgram(int blockCount, short[] blockStarts,
			int[] opcodes, int[] operandTypes, int[] operandData) {
		this.blockStarts = blockStarts;
		this.opcodes = opcodes;
		this.operandTypes = operandTypes;
		this.operandData = operandData;
	}

	// enter block
	public final void enterBlock(int blockIndex) {
		// frame[3] is not reset, so a pending wait carries into the new block.
		frame[0] = blockIndex;
		pointer = blockStarts[blockIndex];
		frame[1] = 0;
		frame[2] = -1;
		routineDepth = 0;
	}

	// run
	public final void run() {
		// if frame has enough wait time
		if (frame[3] > 0) {
			frame[3]--;
			return;
		}
		// run
		running = true;
		while (running) {
			// Block i spans blockStarts[i] up to blockStarts[i+1]; with starts {0, 10, 25}, block
			// 1 ends when the pointer reaches 25.
			finished = pointer >= blockStarts[frame[0] + 1];
			if (finished) {
				return;
			}
			// An instruction is a slot with a nonzero opcode followed by slots whose opcode is 0,
			// each adding one operand; the loop stops at the next nonzero opcode, and
			// ScriptLoader's extra trailing opcode byte keeps that check in range after the last
			// instruction.
			int op = opcodes[pointer];
			int slot = pointer;
			argCount = 0;
			do {
				switch (operandTypes[slot]) {
				default:
					argValues[argCount] = (registers[operandTypes[slot]][operandData[slot] & 0xFF]);
					argTypes[argCount] = operandTypes[slot];
					argIndexes[argCount] = operandData[slot] & 0xFF;
					slot++;
					break;
				case 32:
					argValues[argCount] = (operandData[slot] & 0xFF);
					argTypes[argCount] = operandTypes[slot];
					slot++;
					break;
				case 48:
					argValues[argCount] = operandData[slot];
					argTypes[argCount] = operandTypes[slot];
					slot++;
					break;
				case 64:
					// Big-endian signed 16 bits over two slots: bytes 0xFF, 0x10 give -256 + 16 =
					// -240.
					argValues[argCount] = (short) ((operandData[slot] & 0xFF) << 8);
					argValues[argCount] += (operandData[slot + 1] & 0xFF);
					argTypes[argCount] = operandTypes[slot];
					slot += 2;
					break;
				case 80:
					argValues[argCount] = ((operandData[slot] & 0xFF) << 24);
					argValues[argCount] += ((operandData[slot + 1] & 0xFF) << 16);
					argValues[argCount] += ((operandData[slot + 2] & 0xFF) << 8);
					argValues[argCount] += (operandData[slot + 3] & 0xFF);
					argTypes[argCount] = operandTypes[slot];
					slot += 4;
				}
				argCount += 1;
			} while (opcodes[slot] == 0);
			pointer = slot;
			// Opcodes are signed bytes; a negative one runs and then ends this call, so 0x88
			// (-120) executes op 8 and returns.
			running = op > 0;
			switch (op & 0x7F) {
			default:
				if (engine.overlay != null) {
					engine.overlay.dispatch(op & 0x7F,argValues);
				}
				break;
			case 0:
				break;

			case 1:
				if (argCount == 1) {
					System.out.println("Array_" + argTypes[0] + "["
							+ argIndexes[0] + "] = " + argValues[0]);
				} else if (argValues[1] > 0) {
					System.out.println("Array_" + argTypes[0] + "["
							+ argIndexes[0] + "] = " + argValues[0]);
				}
				break;

			case 2:
				pointer = blockStarts[frame[0] + 1];
				break;

			case 3:
				// The saved word packs block in bits 0-7, loop counter in bits 8-15 and the return
				// pointer, already past this instruction, in bits 16-31.
				routineDepth += 1;
				stack[routineDepth] = (frame[0]) | (pointer << 16)
						| (frame[1] << 8);
				frame[0] = argValues[0];
				pointer = blockStarts[argValues[0]];
				frame[1] = 0;
				break;

			case 4:
				// The operand is added to the saved pointer, letting the caller skip slots; at
				// depth 0 nothing happens.
				if (routineDepth > 0) {
					frame[0] = (stack[routineDepth] & 0xFF);
					pointer = ((stack[routineDepth] >> 16) & 0xFFFF);
					pointer += argValues[0];
					frame[1] = ((stack[routineDepth] >> 8) & 0xFF);
					routineDepth -= 1;
				}
				break;

			case 5:
				// enterBlock sets frame[2] to -1, so the operand block is used unless a script
				// wrote bank 0, index 2.
				if (frame[2] < 0) {
					enterBlock(argValues[0]);
				} else {
					enterBlock(frame[2]);
				}
				break;

			case 6:
				frame[1] = argValues[0];
				break;

			case 7:
				frame[1] = 0;
				break;

			case 8:
				// After op 6 sets 3, this jumps back at 2 and 1 and falls through at 0, so the
				// body runs three times.
				frame[1] -= 1;
				if (frame[1] > 0) {
					pointer = (blockStarts[frame[0]] + argValues[0]);
				}
				break;

			case 9:
				// Ops 9 to 31 write global slot (op - 8) when given only inputs, e.g. op 13 to
				// slot 5; an extra trailing operand is the destination and must be a register
				// operand, since its bank and index are used.
				if (argCount == 1) {
					globalRegister[1] = Math.abs(argValues[0]);
				} else {
					registers[argTypes[1]][argIndexes[1]] = Math
							.abs(argValues[0]);
				}
				break;

			case 10:
				if (argCount == 2) {
					globalRegister[2] = argValues[0] + argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] + argValues[1]);
				}

				break;

			case 11:
				if (argCount == 2) {
					globalRegister[3] = argValues[0] - argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] - argValues[1]);
				}
				break;

			case 12:
				if (argCount == 2) {
					globalRegister[4] = argValues[0] * argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] * argValues[1]);
				}
				break;

			case 13:
				if (argCount == 2) {
					globalRegister[5] = argValues[0] / argValues[1];
				} else {
					// A zero divisor throws ArithmeticException here and in op 14.
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] / argValues[1]);
				}
				break;

			case 14:
				if (argCount == 2) {
					globalRegister[6] = argValues[0] % argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] % argValues[1]);
				}
				break;

			case 15:
				if (argCount == 2) {
					globalRegister[7] = argValues[0] == argValues[1] ? 1 : 0;
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] == argValues[1] ? 1
							: 0);
				}
				break;

			case 16:
				if (argCount == 2) {
					globalRegister[8] = argValues[0] < argValues[1] ? 1 : 0;
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] < argValues[1] ? 1
							: 0);
				}
				break;

			case 17:
				if (argCount == 2) {
					globalRegister[9] = argValues[0] > argValues[1] ? 1 : 0;
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] > argValues[1] ? 1
							: 0);
				}
				break;
			case 18:
				if (argCount == 2) {
					globalRegister[10] = argValues[0] <= argValues[1] ? 1 : 0;
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] <= argValues[1] ? 1
							: 0);
				}
				break;

			case 19:
				if (argCount == 2) {
					globalRegister[11] = argValues[0] >= argValues[1] ? 1 : 0;
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] >= argValues[1] ? 1
							: 0);
				}
				break;

			case 20:
				if (argCount == 3) {
					globalRegister[12] = (argValues[1] <= argValues[0] && argValues[0] <= argValues[2]) ? 1
							: 0;
				} else {
					registers[argTypes[3]][argIndexes[3]] = ((argValues[1] <= argValues[0] && argValues[0] <= argValues[2]) ? 1
							: 0);
				}
				break;

			case 21:
				if (argCount == 2) {
					// Min and max always write global slots 13 and 14; a third operand is another
					// input.
					globalRegister[13] = Math.min(argValues[0], argValues[1]);
				} else {
					globalRegister[13] = Math.min(
							Math.min(argValues[0], argValues[1]), argValues[2]);
				}
				break;

			case 22:
				if (argCount == 2) {
					globalRegister[14] = Math.max(argValues[0], argValues[1]);
				} else {
					globalRegister[14] = Math.max(
							Math.max(argValues[0], argValues[1]), argValues[2]);
				}

				break;

			case 23:
				if (argCount == 2) {
					globalRegister[15] = argValues[0] & argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] & argValues[1]);
				}
				break;

			case 24:
				if (argCount == 2) {
					globalRegister[16] = argValues[0] | argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] | argValues[1]);
				}
				break;

			case 25:
				if (argCount == 2) {
					globalRegister[17] = argValues[0] ^ argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] ^ argValues[1]);
				}
				break;

			case 26:
				if (argCount == 2) {
					globalRegister[18] = argValues[0] & ~argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] & ~argValues[1]);
				}
				break;

			case 27:
				if (argCount == 1) {
					globalRegister[19] = ~argValues[0];
				} else {
					registers[argTypes[1]][argIndexes[1]] = (~argValues[0]);
				}
				break;

			case 28:
				if (argCount == 2) {
					globalRegister[20] = argValues[0] << argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] << argValues[1]);
				}
				break;

			case 29:
				if (argCount == 2) {
					globalRegister[21] = argValues[0] >> argValues[1];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (argValues[0] >> argValues[1]);
				}
				break;

			case 30:
				if (argCount == 2) {
					// Extracts the nibble the second operand numbers: 0x1234 with 1 shifts right 4
					// and gives 3.
					globalRegister[22] = (argValues[0] >>> (argValues[1] << 2)) & 0xF;
				} else {
					registers[argTypes[2]][argIndexes[2]] = ((argValues[0] >>> (argValues[1] << 2)) & 0xF);
				}
				break;

			case 31:
				if (argCount == 2) {
					globalRegister[23] = GameCanvas.randomRange(argValues[0],
							argValues[1]);
				} else {
					registers[argTypes[2]][argIndexes[2]] = (GameCanvas.randomRange(
							argValues[0], argValues[1]));
				}
				break;

			case 32:
				if (argValues[0] <= 0) {
					pointer = (blockStarts[frame[0]] + argValues[1]);
				}
				break;

			case 33:
				if (argValues[0] > 0) {
					pointer = (blockStarts[frame[0]] + argValues[1]);
				}
				break;

			case 34:
				if (argValues[0] > 0) {
					globalRegister[25] = argValues[1];
				} else {
					globalRegister[25] = argValues[2];
				}
				break;

			case 35:
				if (argCount == 2) {
					// The three-operand form uses the first two values as bank and index, an
					// indirect store; op 36 reads the same way.
					registers[argTypes[0]][argIndexes[0]] = argValues[1];
				} else {
					registers[argValues[0]][argValues[1]] = argValues[2];
				}
				break;
			case 36:
				if (argCount == 2) {
					globalRegister[0] = registers[argValues[0]][argValues[1]];
				} else {
					registers[argTypes[2]][argIndexes[2]] = (registers[argValues[0]][argValues[1]]);
				}
				break;

			case 37:
				globalRegister[24] = argValues[0];
				break;

			case 38:
				if (argCount == 2) {
					// Global slot 24 holds the bound from op 37; with bound 5 the three-operand
					// form falls through for 3 and 7 but jumps for 6 and 7.
					if (argValues[0] < globalRegister[24]) {
						pointer = (blockStarts[frame[0]] + argValues[1]);
					}
				} else {
					if (!(argValues[0] < globalRegister[24] && argValues[1] >= globalRegister[24])) {
						pointer = (blockStarts[frame[0]] + argValues[2]);
					}
				}
				break;

			case 39:
				pointer = (blockStarts[frame[0]] + argValues[0]);
				break;

			case 40:
				// The wait starts on the next run call; this call keeps going until a negative
				// opcode ends it.
				frame[3] = argValues[0];
				break;
			}
		}
	}
}
