package app.script;

import app.resource.ImageResource;
import app.stage.GameEngine;

import java.io.DataInputStream;

public final class ScriptLoader {
	// initflag
	private boolean init = false;
	
	// current code
	private int index = -1;

	// number of opecodes
	private int opcodeCount;

	// size of opcodes
	private int opcodeSize;

	// opcode cursor
	private short[] opcodeCursor;

	// opcodes
	private int[] opcodes;
	
	private int[] operandTypes;
	
	private int[] operandData;

	// resource
	private ImageResource rsrc;

	// game engine reference
	private GameEngine engine;

	// script interpreter reference
	private ScriptInterpreter interpreter;

	// constructor
	public ScriptLoader(GameEngine engine, ImageResource resource) {
		this.engine = engine;
		interpreter = null;
		rsrc = resource;
	}

	// set index
	public final void setIndex(int n) {
		index = n;
		// Needs load() first, because interpreter is null until then.
		interpreter.enterBlock(n);
	}

	// get index
	public final int getIndex() {
		return index;
	}

	// activate
	public final void activate() {
		init = true;
	}

	// deactivate
	public final void deactivate() {
		init = false;
	}

	// step
	public final void step() {
		// Runs only after both load() and activate().
		if (interpreter != null && init) {
			interpreter.run();
			if (interpreter.finished)
				engine.onScriptFinished();
		}
	}

	// load the script program from the resource
	public final void load(int id) {
		DataInputStream dis = null;
		try {
			dis = rsrc.openStream(0);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			opcodeCount = dis.readUnsignedShort();
			// Stream layout: a count, then count + 1 block start offsets, with the last offset
			// equal to the total size. Block i spans cursor[i] to cursor[i + 1].
			opcodeCursor = new short[opcodeCount + 1]; // +1 是因为有终止标志
			for (int i = 0; i <= opcodeCount; i++) {
				opcodeCursor[i] = dis.readShort();
			}
			opcodeSize = opcodeCursor[opcodeCount];
			// The extra opcode byte lets the interpreter's continuation check read index
			// opcodeSize after the last operand.
			opcodes = new int[opcodeSize + 1]; // opcodes
			operandTypes = new int[opcodeSize];
			operandData = new int[opcodeSize];
			for (int i = 0; i < opcodeSize + 1; i++) {
				// readByte is signed. The interpreter treats a negative opcode as the last one to
				// run in this call.
				opcodes[i] = dis.readByte();
			}
			for (int i = 0; i < opcodeSize; i++) {
				operandTypes[i] = dis.readByte();
			}
			for (int i = 0; i < opcodeSize; i++) {
				operandData[i] = dis.readByte();
			}
		} catch (Exception e) {
			// On a read error, the arrays stay partly filled and an interpreter is still built
			// over them.
			e.printStackTrace();
		}
		rsrc.closeStream();
		// A fresh interpreter resets frame and call state. Registers 1 and 2 are static and carry
		// over.
		interpreter = new ScriptInterpreter(engine);
		interpreter.setProgram(opcodeCount, opcodeCursor, opcodes, operandTypes, operandData);
	}
}
