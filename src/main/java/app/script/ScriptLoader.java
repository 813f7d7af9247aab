/*
 * Reads a script program from stream 0 of the given resource and hands its arrays to a new
 * ScriptInterpreter. step advances that interpreter once per call while active and tells the
 * engine whenever it reports the current block finished. load must precede setIndex, since
 * setIndex uses the interpreter load creates.
 */
package app.script;

import app.resource.ImageResource;
import app.stage.GameEngine;

import java.io.DataInputStream;

public final class ScriptLoader {
	// active flag
	private boolean active = false;
	
	// current block
	private int index = -1;

	// number of blocks
	private int blockCount;

	// size of opcodes
	private int opcodeSize;

	// block start offsets
	private short[] blockStarts;

	// opcodes
	private int[] opcodes;
	
	private int[] operandTypes;
	
	private int[] operandData;

	// resource
	private ImageResource resource;

	// game engine reference
	private GameEngine engine;

	// script interpreter reference
	private ScriptInterpreter interpreter;

	// constructor
	public ScriptLoader(GameEngine engine, ImageResource resource) {
		this.engine = engine;
		interpreter = null;
		this.resource = resource;
	}

	// set index
	public final void setIndex(int blockIndex) {
		index = blockIndex;
		interpreter.enterBlock(blockIndex);
	}

	// get index
	public final int getIndex() {
		return index;
	}

	// activate
	public final void activate() {
		active = true;
	}

	// deactivate
	public final void deactivate() {
		active = false;
	}

	// step
	public final void step() {
		if (interpreter != null && active) {
			interpreter.run();
			// finished stays true at a block end, so the engine is notified on every step until a
			// new block is entered.
			if (interpreter.finished)
				engine.onScriptFinished();
		}
	}

	// load the script program from the resource
	public final void load(int id) {
		DataInputStream dis = null;
		try {
			dis = resource.openStream(0);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			// Layout: unsigned short block count, count + 1 signed block starts whose last is the
			// slot total, then that many plus one opcode bytes, then operand type bytes and
			// operand data bytes.
			blockCount = dis.readUnsignedShort();
			blockStarts = new short[blockCount + 1]; // +1 是因为有终止标志
			for (int i = 0; i <= blockCount; i++) {
				blockStarts[i] = dis.readShort();
			}
			opcodeSize = blockStarts[blockCount];
			opcodes = new int[opcodeSize + 1]; // opcodes
			operandTypes = new int[opcodeSize];
			operandData = new int[opcodeSize];
			for (int i = 0; i < opcodeSize + 1; i++) {
				opcodes[i] = dis.readByte();
			}
			for (int i = 0; i < opcodeSize; i++) {
				operandTypes[i] = dis.readByte();
			}
			for (int i = 0; i < opcodeSize; i++) {
				operandData[i] = dis.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		resource.closeStream();
		interpreter = new ScriptInterpreter(engine);
		interpreter.setProgram(blockCount, blockStarts, opcodes, operandTypes, operandData);
	}
}
