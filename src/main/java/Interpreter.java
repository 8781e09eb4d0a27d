/*
 * Runs compiled script bytecode on an int operand stack, reading code from Script.code and object
 * and global data from Heap.memory through Heap.handles. run fetches one opcode at a time and
 * handles arithmetic, jumps, locals, fields, arrays and calls. callFunction either pushes a call
 * frame or hands off to executeNative, which connects scripts to Engine, CGame, Input, Audio and
 * Storage. The frame layout set up by callFunction is read by returnFromFunction, by the
 * first-argument field opcodes and by returnFirstArg, so all of them must agree on it. A true
 * result from a return or a native call stops run, and any exception is logged instead of being
 * thrown to the caller.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Image;

/**
 * Holds the registers of one script execution: the constructor sets the entry point and an empty
 * stack, and run executes from pc until a halt, a top-level return or a native call that asks it
 * to stop.
 */
final class Interpreter {
	/**
	 * A value of 0 skips the visibility test at the start of run; any other value indexes
	 * Heap.handles and appears in crash messages.
	 */
	public int objId;
	/**
	 * Index of the next free stack cell, so the top value is stack[sp - 1].
	 */
	public int sp;
	/**
	 * Points just past the three-word header pushed by callFunction: stack[fp - 3] is the return
	 * pc, stack[fp - 2] the caller's fp and stack[fp - 1] the argument count; locals start at fp.
	 */
	public int fp;
	public int pc;
	public int argCount;
	public int[] stack;
	public boolean running;
	/**
	 * The last decoded opcode and its address, kept only so crash messages can report where
	 * execution failed; both are -1 before the first fetch.
	 */
	private int opcode,opStart;

	/**
	 * The stack never grows after this, so pushes or nested calls past stackSize raise an index
	 * exception, which run catches and logs.
	 */
	public Interpreter(int rmcId, int entry, int args, int stackSize) {
		pc = entry;
		sp = 0;
		fp = 0;
		argCount = args;
		objId = rmcId;
		stack = new int[stackSize];
	}

	/**
	 * Executes from pc until a halt opcode, a return from the entry frame, or a native or call
	 * that returns true; state stays in the fields, so a later call continues from the saved pc.
	 */
	public final void run() {
		int op;
		opcode = -1;
		opStart = -1;
		try {
			// skip objects that lie outside the current view
			if (objId != 0) {
				// The object's fields sit at its base address plus offsets looked up in
				// Script.slotIndex; state 1 asks for a bounding-box test and state 2 skips the run
				// outright.
				int base = Heap.handles[objId];
				int state = Heap.memory[base + Script.slotIndex[42]];
				if (state == 1) {
					int minX = Heap.memory[base + Script.slotIndex[43]];
					int minY = Heap.memory[base + Script.slotIndex[45]];
					int maxX = Heap.memory[base + Script.slotIndex[44]];
					int maxY = Heap.memory[base + Script.slotIndex[46]];
					// The object is skipped when its box lies wholly left of, above, right of or
					// below the view; with viewX 100 and viewWidth 176, an object whose minX is
					// 300 is past 276 and does not run.
					if ((maxX < Engine.viewX) || (maxY < Engine.viewY)
							|| (minX > (Engine.viewX + Engine.viewWidth))
							|| (minY > (Engine.viewY + Engine.viewHeight)))
						return;
				} else if (state == 2)
					return;
			}
			while (true) {
				// Masking to 0..255 makes opcodes above 127 reach their cases even when the stored
				// byte is negative.
				op = Script.code[pc++] & 0xff;
				opcode = op;
				opStart = pc - 1;
				int tmp;
				int topObj;
				switch (op) {
				// Opcodes 0, 160 and 161 do nothing.
				case 0:
				case 160:
				case 161:
					break;
				// Pushes the next code byte as a signed value, so 0xFF pushes -1.
				case 140:
				case 143: {
					tmp = Script.code[pc++];
					stack[sp++] = tmp;
					break;
				}
				// Little-endian 16-bit literal; only the low byte is masked, so the high byte
				// keeps its sign: bytes 0xFE 0xFF push -2.
				case 141:
				case 144: {
					tmp = Script.code[pc++] & 0xff;
					tmp |= Script.code[pc++] << 8;
					stack[sp++] = tmp;
					break;
				}
				// Little-endian 32-bit literal, low byte first.
				case 142: {
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp |= (Script.code[pc++] & 0xff) << 16;
					tmp |= (Script.code[pc++]) << 24;
					stack[sp++] = tmp;
					break;
				}
				case 6:
					stack[sp - 1] = -stack[sp - 1];
					break;
				case 1:
					--sp;
					stack[sp - 1] += stack[sp];
					break;
				// Multiply-add on three values: with 10, 3 and 4 on top it leaves 10 + 3 * 4 = 22
				// and pops two cells.
				case 65:
					stack[sp - 3] += stack[sp - 2] * stack[sp - 1];
					sp -= 2;
					break;
				case 2:
					--sp;
					stack[sp - 1] -= stack[sp];
					break;
				case 3:
					--sp;
					stack[sp - 1] *= stack[sp];
					break;
				// A zero divisor throws ArithmeticException, which the outer catch logs before
				// ending the run.
				case 4:
					--sp;
					stack[sp - 1] /= stack[sp];
					break;
				case 5:
					--sp;
					stack[sp - 1] %= stack[sp];
					break;
				case 7:
					++stack[sp - 1];
					break;
				case 8:
					--stack[sp - 1];
					break;
				// Adds or subtracts one on a local in place; the signed operand is an offset from
				// fp.
				case 10:
					tmp = Script.code[pc++];
					++stack[fp + tmp];
					break;
				case 11:
					tmp = Script.code[pc++];
					--stack[fp + tmp];
					break;
				case 20:
					--sp;
					stack[sp - 1] &= stack[sp];
					break;
				case 21:
					--sp;
					stack[sp - 1] |= stack[sp];
					break;
				case 22:
					--sp;
					stack[sp - 1] ^= stack[sp];
					break;
				case 23:
					stack[sp - 1] = ~stack[sp - 1];
					break;
				// Shifts follow Java rules, so only the low five bits of the count are used and
				// the deeper value is the one shifted.
				case 24:
					--sp;
					stack[sp - 1] = stack[sp - 1] << stack[sp];
					break;
				case 25:
					--sp;
					stack[sp - 1] = stack[sp - 1] >> stack[sp];
					break;
				case 26:
					--sp;
					stack[sp - 1] = stack[sp - 1] >>> stack[sp];
					break;
				// Comparisons pop two values and push 1 or 0, with the deeper value as the left
				// operand: 3 then 5 under opcode 32 gives 1.
				case 30:
					--sp;
					stack[sp - 1] = (stack[sp - 1] == stack[sp]) ? 1 : 0;
					break;
				case 31:
					--sp;
					stack[sp - 1] = (stack[sp - 1] != stack[sp]) ? 1 : 0;
					break;
				case 32:
					--sp;
					stack[sp - 1] = (stack[sp - 1] < stack[sp]) ? 1 : 0;
					break;
				case 33:
					--sp;
					stack[sp - 1] = (stack[sp - 1] > stack[sp]) ? 1 : 0;
					break;
				case 34:
					--sp;
					stack[sp - 1] = (stack[sp - 1] <= stack[sp]) ? 1 : 0;
					break;
				case 35:
					--sp;
					stack[sp - 1] = (stack[sp - 1] >= stack[sp]) ? 1 : 0;
					break;
				case 40:
					stack[sp - 1] = (stack[sp - 1] == 0) ? 1 : 0;
					break;
				// Opcode 41 is a logical and and opcode 42 a logical or over nonzero values; both
				// pop two and push 1 or 0.
				case 41:
					--sp;
					stack[sp - 1] = (stack[sp - 1] != 0 && stack[sp] != 0) ? 1 : 0;
					break;
				case 42:
					--sp;
					stack[sp - 1] = (stack[sp - 1] == 0 && stack[sp] == 0) ? 0
							: 1;
					break;
				// The offset is relative to the byte after the operand: with the opcode at 20 and
				// operand 5, pc becomes 21 + 5 + 1 = 27, which is 22 + 5.
				case 50:
					pc += Script.code[pc];
					++pc;
					break;
				// The 16-bit and 32-bit jumps also count from the byte after their operand, since
				// pc has already passed it.
				case 51:
					tmp = Script.code[pc++] & 0xff;
					tmp |= Script.code[pc++] << 8;
					pc += tmp;
					break;
				case 52:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp |= (Script.code[pc++] & 0xff) << 16;
					tmp |= (Script.code[pc++]) << 24;
					pc += tmp;
					break;
				// Conditional jumps always consume their operand and pop the condition; 53 to 55
				// jump on zero, 56 to 58 on nonzero.
				case 53:
					tmp = Script.code[pc++];
					if (stack[--sp] == 0)
						pc += tmp;
					break;
				case 54:
					tmp = Script.code[pc++] & 0xff;
					tmp |= Script.code[pc++] << 8;
					if (stack[--sp] == 0)
						pc += tmp;
					break;
				case 55:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp |= (Script.code[pc++] & 0xff) << 16;
					tmp |= (Script.code[pc++]) << 24;
					if (stack[--sp] == 0)
						pc += tmp;
					break;
				case 56:
					tmp = Script.code[pc++];
					if (stack[--sp] != 0)
						pc += tmp;
					break;
				case 57:
					tmp = Script.code[pc++] & 0xff;
					tmp |= Script.code[pc++] << 8;
					if (stack[--sp] != 0)
						pc += tmp;
					break;
				case 58:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp |= (Script.code[pc++] & 0xff) << 16;
					tmp |= (Script.code[pc++]) << 24;
					if (stack[--sp] != 0)
						pc += tmp;
					break;
				// Local access is fp plus a signed offset, so negative offsets reach the arguments
				// below the frame header: -4 is the last argument pushed.
				case 60:
					tmp = Script.code[pc++];
					stack[sp++] = stack[fp + tmp];
					break;
				case 61:
					tmp = Script.code[pc++] & 0xff;
					tmp |= Script.code[pc++] << 8;
					stack[sp++] = stack[fp + tmp];
					break;
				case 62:
					tmp = Script.code[pc++];
					stack[fp + tmp] = stack[--sp];
					break;
				case 63:
					tmp = Script.code[pc++] & 0xff;
					tmp |= Script.code[pc++] << 8;
					stack[fp + tmp] = stack[--sp];
					break;
				// Clears a local without touching the stack; callFunction leaves new locals
				// holding whatever the cells held before.
				case 64:
					tmp = Script.code[pc++];
					stack[fp + tmp] = 0;
					break;
				// Global access uses absolute Heap.memory addresses; the 8-bit and 16-bit forms
				// mask every byte, so they reach only 0..255 and 0..65535.
				case 70:
					tmp = Script.code[pc++] & 0xff;
					stack[sp++] = Heap.memory[tmp];
					break;
				case 71:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					stack[sp++] = Heap.memory[tmp];
					break;
				case 72:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp |= (Script.code[pc++] & 0xff) << 16;
					tmp |= (Script.code[pc++]) << 24;
					stack[sp++] = Heap.memory[tmp];
					break;
				case 73:
					tmp = Script.code[pc++] & 0xff;
					Heap.memory[tmp] = stack[--sp];
					break;
				case 74:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					Heap.memory[tmp] = stack[--sp];
					break;
				case 75:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp |= (Script.code[pc++] & 0xff) << 16;
					tmp |= (Script.code[pc++]) << 24;
					Heap.memory[tmp] = stack[--sp];
					break;
				// Replaces the object handle on top with the field at the given offset from that
				// object's base address.
				case 80:
					tmp = Script.code[pc++] & 0xff;
					stack[sp - 1] = Heap.memory[Heap.handles[stack[sp - 1]] + tmp];
					break;
				case 81:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					stack[sp - 1] = Heap.memory[Heap.handles[stack[sp - 1]] + tmp];
					break;
				// The handle is on top and the value under it; both are popped after the store.
				case 82:
					tmp = Script.code[pc++] & 0xff;
					Heap.memory[Heap.handles[stack[sp - 1]] + tmp] = stack[sp - 2];
					sp -= 2;
					break;
				case 83:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					Heap.memory[Heap.handles[stack[sp - 1]] + tmp] = stack[sp - 2];
					sp -= 2;
					break;
				// fp - stack[fp - 1] - 3 is the first argument of the current call, so these four
				// opcodes read or write fields of that object; with fp 10 and two arguments it is
				// stack[5].
				case 84:
					tmp = Script.code[pc++] & 0xff;
					stack[sp++] = Heap.memory[Heap.handles[stack[fp - stack[fp - 1]
							- 3]]
							+ tmp];
					break;
				case 85:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					stack[sp++] = Heap.memory[Heap.handles[stack[fp - stack[fp - 1]
							- 3]]
							+ tmp];
					break;
				case 86:
					tmp = Script.code[pc++] & 0xff;
					Heap.memory[Heap.handles[stack[fp - stack[fp - 1] - 3]] + tmp] = stack[sp - 1];
					--sp;
					break;
				case 87:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					Heap.memory[Heap.handles[stack[fp - stack[fp - 1] - 3]] + tmp] = stack[sp - 1];
					--sp;
					break;
				// Array reads replace the pair (array, index) with the element read through
				// Script.
				case 90:
					stack[sp - 2] = Script.readByte(stack[sp - 2], stack[sp - 1]);
					--sp;
					break;
				case 91:
					stack[sp - 2] = Script.readShort(stack[sp - 2], stack[sp - 1]);
					--sp;
					break;
				case 92:
					stack[sp - 2] = Script.readWord(stack[sp - 2],
							stack[sp - 1]);
					--sp;
					break;
				// Array stores take the value deepest, then the array and the index on top, and
				// pop all three.
				case 93:
					Script.storeByte(stack[sp - 2], stack[sp - 1], stack[sp - 3]);
					sp -= 3;
					break;
				case 94:
					Script.storeShort(stack[sp - 2], stack[sp - 1], stack[sp - 3]);
					sp -= 3;
					break;
				case 95:
					Script.storeWord(stack[sp - 2], stack[sp - 1], stack[sp - 3]);
					sp -= 3;
					break;
				// The low 24 bits of an array's header word are its length, which readStringBytes
				// and the reader natives read the same way.
				case 96:
					stack[sp - 1] = Heap.memory[Heap.handles[stack[sp - 1]]] & 0xffffff;
					break;
				// Pushes the result of Script.newObject for the class number given as operand.
				case 120:
					tmp = Script.code[pc++] & 0xff;
					stack[sp++] = Script.newObject(tmp);
					break;
				case 121:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					stack[sp++] = Script.newObject(tmp);
					break;
				case 122:
					Script.freeSlot(stack[--sp]);
					break;
				case 130:
					tmp = stack[--sp];
					stack[sp++] = Script.readData(tmp, 1);
					break;
				case 131:
					tmp = stack[--sp];
					stack[sp++] = Script.readData(tmp, 2);
					break;
				case 132:
					tmp = stack[--sp];
					stack[sp++] = Script.readData(tmp, 4);
					break;
				case 133:
					Heap.freeObject(stack[--sp]);
					break;
				// A true result means the frame being left was entered from outside the
				// interpreter, so run returns.
				case 110:
					if (returnFromFunction())
						return;
					break;
				// Keeps the top value across the frame pop and pushes it for the caller.
				case 111:
					returnTop();
					break;
				case 112:
					returnFirstArg();
					break;
				// Direct call through Script.functions; a true result from callFunction ends the
				// run.
				case 100:
					tmp = Script.code[pc++] & 0xff;
					if (callFunction(Script.functions[tmp]))
						return;
					break;
				case 101:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					if (callFunction(Script.functions[tmp]))
						return;
					break;
				// Virtual call: the top cell holds a count n and the receiver lies n cells below
				// it, at sp - 2 - n. The count is popped, and the receiver's first heap word
				// selects the class whose methodIds map the operand to a function.
				case 102:
					tmp = Script.code[pc++] & 0xff;
					topObj = -1;
					try {
						// The receiver is captured first so the crash report can name it even when
						// the lookup fails.
						topObj = stack[sp - 2 - stack[sp - 1]];
						if (callFunction(Script.functions[Script.classes[Heap.memory[Heap.handles[stack[--sp
								- 1 - stack[sp]]]]].methodIds[tmp]]))
							return;
					} catch (Throwable e) {
						// The lookup is repeated step by step so the log shows how far it got; a
						// value stays -1 when its step failed.
						int cid = -1;
						int fid = -1;
						try {
							cid = Heap.memory[Heap.handles[topObj]];
							fid = Script.classes[cid].methodIds[tmp];
						} catch (Throwable e2) {
						}
						String msg = "crash in callVirtual function:"
								+ "\nex=" + e.toString();
						msg += "\nPC=" + opStart;
						msg += "\nRMCObjId=" + objId;
						msg += "\nCallObjId=" + topObj;
						msg += "\nClassId=" + cid + "/" + Script.classes.length;
						msg += "\nMethodId=" + fid + "/"
								+ Script.functions.length;
						msg += "\nStack=" + sp + "/" + stack.length;
						Engine.logMessage(500000, msg);
					}
					// After logging, execution goes on at the next opcode instead of ending the
					// run.
					break;
				// The same virtual call with a 16-bit method number and no local catch, so
				// failures reach the outer handler.
				case 103:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					if (callFunction(Script.functions[Script.classes[Heap.memory[Heap.handles[stack[--sp
							- 1 - stack[sp]]]]].methodIds[tmp]]))
						return;
					break;
				// The receiver stays on top and is not popped; its first heap word indexes
				// Script.instances, whose classId picks the class.
				case 104:
					tmp = Script.code[pc++] & 0xff;
					if (callFunction(Script.functions[Script.classes[Script.instances[Heap.memory[Heap.handles[stack[sp - 1]]]].classId].methodIds[tmp]]))
						return;
					break;
				case 105:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					if (callFunction(Script.functions[Script.classes[Script.instances[Heap.memory[Heap.handles[stack[sp - 1]]]].classId].methodIds[tmp]]))
						return;
					break;
				// Sign-extends the low byte in place: 0xFF becomes -1 and 0x7F stays 127; opcode
				// 151 does the same with 16 bits.
				case 150:
					tmp = stack[sp - 1] & 0xff;
					if ((tmp & 0x00000080) != 0)
						tmp |= 0xFFFFFF00;
					stack[sp - 1] = tmp;
					break;
				case 151:
					tmp = stack[sp - 1] & 0xffff;
					if ((tmp & 0x00008000) != 0)
						tmp |= 0xffff0000;
					stack[sp - 1] = tmp;
					break;
				// When Script.classDepth returns a negative value the top is replaced with 0;
				// otherwise it is left unchanged.
				case 154:
					tmp = Script.code[pc++] & 0xff;
					tmp = Script.classDepth(stack[sp - 1], tmp);
					if (tmp < 0)
						stack[sp - 1] = 0;
					break;
				case 155:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp = Script.classDepth(stack[sp - 1], tmp);
					if (tmp < 0)
						stack[sp - 1] = 0;
					break;
				case 162: {
					// table switch: entry count, then key/offset pairs
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp |= (Script.code[pc++] & 0xff) << 16;
					tmp |= (Script.code[pc++]) << 24;
					// With value 7 and keys 3 then 7, the first entry fails and pc skips its
					// offset, then the second entry matches and pc jumps by its offset counted
					// from the end of that entry.
					int value = stack[--sp];
					for (int i = 0; i < tmp; i++) {
						int key = Script.code[pc++] & 0xff;
						key |= (Script.code[pc++] & 0xff) << 8;
						key |= (Script.code[pc++] & 0xff) << 16;
						key |= (Script.code[pc++]) << 24;
						if (key == value) {
							int offset = Script.code[pc++] & 0xff;
							offset |= (Script.code[pc++] & 0xff) << 8;
							offset |= (Script.code[pc++] & 0xff) << 16;
							offset |= (Script.code[pc++]) << 24;
							pc += offset;
							break;
						}
						// Skips the offset of a non-matching entry; when nothing matches, pc ends
						// just past the table and the code that follows serves as the default.
						pc += 4;
					}
					break;
				}
				// Pushes 1 when Script.classDepth is zero or more, else 0, replacing the tested
				// value.
				case 200:
					tmp = Script.code[pc++] & 0xff;
					tmp = Script.classDepth(stack[sp - 1], tmp);
					stack[sp - 1] = (tmp >= 0) ? 1 : 0;
					break;
				case 201:
					tmp = Script.code[pc++] & 0xff;
					tmp |= (Script.code[pc++] & 0xff) << 8;
					tmp = Script.classDepth(stack[sp - 1], tmp);
					stack[sp - 1] = (tmp >= 0) ? 1 : 0;
					break;
				case 210:
					--sp;
					break;
				// Duplicates the top value.
				case 211:
					++sp;
					stack[sp - 1] = stack[sp - 2];
					break;
				// Ends the run without unwinding frames.
				case 250:
					return;
				// An unknown opcode is only logged; decoding goes on at the next byte.
				default:
					System.err.println("did not find opcode " + op);
					Engine.logError("undefined OpCode called");
				}
			}
		} catch (Throwable e) {
			// Catches Errors as well as exceptions; the run ends and sp, fp and pc keep the values
			// they had at the failure.
			String msg = "crash in interpreter:" + "\nex=" + e.toString();
			msg += "\nPC=" + opStart;
			msg += "\nOpcode=" + opcode;
			msg += "\nObjId=" + objId;
			Engine.logMessage(500000, msg);
		}
	}

	/**
	 * Runs native number op with arguments popped in reverse push order, so tmp is the last
	 * pushed. True tells run to stop; false is returned otherwise, including after a logged crash.
	 */
	private boolean executeNative(int op) {
		int tmp, tmp2, tmp3, tmp4, tmp5, tmp6, tmp7, tmp8, tmp9, tmp10, tmp11, tmp12;
		int obj;
		String name;
		try {
			switch (op) {
			case 1:
				tmp = stack[--sp];
				System.err.println("println: " + tmp);
				break;
			// String objects keep a heap string id in the field at Script.slotIndex[14]; this
			// prints its text.
			case 2:
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				System.err.println("println: " + Script.getHeapString(tmp2));
				break;
			case 3:
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				Engine.logMessage(-1, "Assertion:\n" + Script.getHeapString(tmp2));
				break;
			// A rejected mapping number is only reported, and the script goes on.
			case 5:
				if (!Input.setKeyMapping(stack[--sp]))
					System.err.println("set_key_mapping: invalid mapping table selected");
				break;
			case 6:
				tmp = stack[--sp];
				stack[sp++] = Input.keyStates[tmp];
				break;
			// Pushes a random value in 0..65535.
			case 7:
				stack[sp++] = Engine.random.nextInt() & 0xffff;
				break;
			// Clears CGame.running and stops the run.
			case 8:
				CGame.running = false;
				return true;
			case 9:
				tmp = stack[--sp];
				Heap.memory[Heap.handles[tmp] + Script.slotIndex[11]] = 0;
				Heap.memory[Heap.handles[tmp] + Script.slotIndex[12]] = 0;
				Heap.memory[Heap.handles[tmp] + Script.slotIndex[13]] = 0;
				break;
			case 10:
				tmp = stack[--sp];
				Script.setString(Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]], getImei());
				break;
			// Pops the string object, then two values passed to CGame.showDialog; the string id is
			// negated, matching the negative ids the text natives use for heap strings.
			case 11:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = -Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				Engine.dialogActive = true;
				CGame.showDialog(tmp4, tmp2, tmp3);
				// block the script until the dialog has been closed
				while (Engine.dialogActive) {
					// Keeps Input.keyBlockFrame two frames ahead of Input.frameCount for as long
					// as the dialog is open.
					Input.keyBlockFrame = Input.frameCount + 2;
					try {
						Thread.sleep(50L);
					} catch (Exception e) {
					}
				}
				break;
			// Natives 19 to 22 pop five values and pass them to Script.postEvent in push order.
			case 19:
			case 20:
			case 21:
			case 22:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = stack[--sp];
				Script.postEvent(tmp5, tmp4, tmp3, tmp2, tmp);
				break;
			// Selector 0 sets the left soft key label and 1 the right; other values are ignored.
			case 25:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				name = readString(tmp, false);
				if (tmp2 == 0)
					CGame.leftSoftLabel = name;
				else if (tmp2 == 1)
					CGame.rightSoftLabel = name;
				break;
			case 35:
				stack[sp++] = Engine.status;
				break;
			case 36:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				stack[sp++] = Script.createObject(tmp3, tmp2, tmp);
				break;
			case 37:
				Script.freeSlot(stack[--sp]);
				break;
			case 38:
				Script.stopObject(stack[--sp]);
				break;
			case 39:
				stack[sp++] = Script.state;
				break;
			// Native 40 only stores Script.nextState, while 41 calls Script.changeState at once.
			case 40:
				Script.nextState = stack[--sp];
				break;
			case 41:
				Script.changeState(stack[--sp]);
				break;
			case 42:
				--sp;
				break;
			// Pushes a fixed constant.
			case 43:
				stack[sp++] = 5043;
				break;
			// Looks up an application property by name; the target string gets the value or "" and
			// 1 or 0 is pushed.
			case 44: {
				tmp4 = 0;
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				name = readString(tmp2, false);
				String prop = CGame.app.getAppProperty(name);
				if (prop != null) {
					Script.setString(tmp3, prop);
					tmp4 = 1;
				} else
					Script.setString(tmp3, "");
				stack[sp++] = tmp4;
				break;
			}
			// Discards one argument and stops the run.
			case 50:
				--sp;
				return true;
			case 51:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				Script.setTimer(tmp2, tmp);
				break;
			// Natives 60 to 69 take constant string ids and store resource names in Engine.
			case 60:
				Engine.mapFileName = Script.getConstString(stack[--sp]);
				break;
			case 61:
				Engine.tileImageName = Script.getConstString(stack[--sp]);
				break;
			case 62:
				Engine.spriteFileName = Script.getConstString(stack[--sp]);
				break;
			// The font id is pushed last, so it pops before the file name.
			case 63:
				Engine.fontId = stack[--sp];
				Engine.fontFileName = Script.getConstString(stack[--sp]);
				break;
			case 65:
				Engine.layoutFileName = Script.getConstString(stack[--sp]);
				break;
			case 66:
				Engine.textFileName = Script.getConstString(stack[--sp]);
				break;
			// The name "*" turns the background off and drops the image; any other name turns it
			// on and asks for a redraw.
			case 67:
				Engine.backgroundName = Script.getConstString(stack[--sp]);
				if (Engine.backgroundName.equals("*")) {
					Engine.backgroundImage = null;
					Engine.backgroundEnabled = false;
				} else {
					Engine.needsRedraw = true;
					Engine.backgroundEnabled = true;
				}
				break;
			case 68:
				Script.getConstString(stack[--sp]);
				break;
			case 69:
				Engine.overlayName = Script.getConstString(stack[--sp]);
				break;
			// Arguments are pushed as x, y, width, height and truncated to short; viewportApplied
			// is cleared so the Engine sees the new values.
			case 70:
				Engine.viewportH = (short) stack[--sp];
				Engine.viewportW = (short) stack[--sp];
				Engine.viewportY = (short) stack[--sp];
				Engine.viewportX = (short) stack[--sp];
				Engine.viewportSet = true;
				Engine.viewportApplied = false;
				break;
			case 71:
				Engine.titleColor = stack[--sp];
				Engine.titleY = stack[--sp];
				Engine.titleX = stack[--sp];
				Engine.titleText = readString(stack[--sp], false);
				break;
			// Pushed as red, green, blue, each truncated to short.
			case 72:
				Engine.clearBlue = (short) stack[--sp];
				Engine.clearGreen = (short) stack[--sp];
				Engine.clearRed = (short) stack[--sp];
				Engine.clearScreen = true;
				break;
			// Text box: seven values pushed as text, x, y, width, wrap, color, style; nonzero wrap
			// means true and the text is a constant id.
			case 73:
			case 74:
				Engine.boxStyle = stack[--sp];
				Engine.boxColor = stack[--sp];
				Engine.boxWrap = stack[--sp] != 0;
				Engine.boxWidth = stack[--sp];
				Engine.boxY = stack[--sp];
				Engine.boxX = stack[--sp];
				Engine.boxText = readString(stack[--sp], true);
				break;
			// Pushed as map, clear, sprites, overlay flags, each nonzero meaning on; mode 0 and a
			// frame reset are set before the run stops.
			case 75:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				Engine.drawMap = tmp4 != 0;
				Engine.clearScreen = tmp3 != 0;
				Engine.drawSprites = tmp2 != 0;
				Engine.drawOverlay = tmp != 0;
				Engine.setMode(0);
				Script.resetFrame();
				return true;
			case 76:
				Engine.tickRate = stack[--sp];
				break;
			case 77:
				Engine.scrollMode = stack[--sp];
				break;
			case 82:
			case 84:
			case 86:
				// read a tile
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				// Pushed as column then row; the cell index is column + row * tileStride, so
				// column 3, row 2 with stride 40 reads cell 83.
				tmp3 = tmp2 + tmp * Engine.tileStride;
				tmp4 = 0;
				try {
					switch (op) {
					case 82:
						tmp4 = Engine.attributeLayer[tmp3];
						break;
					case 84:
						if (Engine.layer1ByteCells)
							tmp4 = Engine.layer1Bytes[tmp3];
						else
							tmp4 = Engine.layer1Shorts[tmp3];
						break;
					case 86:
						if (Engine.layer2ByteCells)
							tmp4 = Engine.layer2Bytes[tmp3];
						else
							tmp4 = Engine.layer2Shorts[tmp3];
						break;
					}
				} catch (Exception err) {
				}
				stack[sp++] = tmp4;
				break;
			case 83:
			case 85:
			case 87:
				// write a tile
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				// Pushed as column, row, value; the index is formed as in the reads.
				tmp4 = tmp3 + tmp2 * Engine.tileStride;
				switch (op) {
				case 83:
					// Writes to the attribute layer set no redraw flags; the two tile layers set
					// mapChanged and needsRedraw.
					Engine.attributeLayer[tmp4] = (byte) tmp;
					break;
				case 85:
					if (Engine.layer1ByteCells)
						Engine.layer1Bytes[tmp4] = (byte) tmp;
					else
						Engine.layer1Shorts[tmp4] = (short) tmp;
					Engine.mapChanged = true;
					Engine.needsRedraw = true;
					break;
				case 87:
					if (Engine.layer2ByteCells)
						Engine.layer2Bytes[tmp4] = (byte) tmp;
					else
						Engine.layer2Shorts[tmp4] = (short) tmp;
					Engine.mapChanged = true;
					Engine.needsRedraw = true;
					break;
				}
				break;
			case 91: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				// Centres the view on the point: x minus half the view width minus 1. With viewWidth
				// 10 and x 50 this gives 44.
				tmp3 = tmp - (Engine.viewWidth >> 1) - 1;
				tmp4 = tmp2 - (Engine.viewHeight >> 1) - 1;
				// The largest allowed scroll is map size minus view size minus 1: 20 cells of 16
				// with viewWidth 176 gives 320 - 176 - 1 = 143.
				tmp5 = Engine.cellCountX * Engine.cellSizeX - Engine.viewWidth - 1;
				tmp6 = Engine.cellSizeY * Engine.cellCountY - Engine.viewHeight - 1;
				if (tmp3 > tmp5)
					tmp3 = tmp5;
				if (tmp4 > tmp6)
					tmp4 = tmp6;
				// The lower bound is applied last, so a map smaller than the view scrolls to 0.
				if (tmp3 < 0)
					tmp3 = 0;
				if (tmp4 < 0)
					tmp4 = 0;
				Heap.memory[Script.slotIndex[33]] = tmp3;
				Heap.memory[Script.slotIndex[32]] = tmp4;
				// Engine.setScroll receives the y value first and the x value second.
				Engine.setScroll(tmp2, tmp);
				break;
			}
			case 102:
				Engine.drawBlue = (short) stack[--sp];
				Engine.drawGreen = (short) stack[--sp];
				Engine.drawRed = (short) stack[--sp];
				break;
			case 103: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				Engine.setAnimation(tmp2, tmp);
				break;
			}
			// Natives 104 to 108 pop four values and map to shape codes 13, 6, 7, 15 and 12.
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				// Native 108 with zero width and height also clears Engine's lastRect values.
				if (op == 108 && tmp == 0 && tmp2 == 0) {
					Engine.lastRectH = 0;
					Engine.lastRectW = 0;
					Engine.lastRectY = 0;
					Engine.lastRectX = 0;
				}
				tmp5 = -1;
				switch (op) {
				case 104:
					tmp5 = 13;
					break;
				case 105:
					tmp5 = 6;
					break;
				case 106:
					tmp5 = 7;
					break;
				case 107:
					tmp5 = 15;
					break;
				case 108:
					tmp5 = 12;
					break;
				}
				Engine.drawShape(Engine.writeMode != 0, tmp5, tmp4, tmp3, tmp2, tmp);
				break;
			// The object's field at Script.slotIndex[7] holds an image slot, drawn with the two
			// alignment values on top.
			case 109:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = stack[--sp];
				obj = Heap.memory[Heap.handles[tmp5] + Script.slotIndex[7]];
				drawImage(obj, tmp4, tmp3, tmp2, tmp);
				break;
			case 110:
				// draw an image inside an aligned clip rectangle
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = stack[--sp];
				tmp6 = stack[--sp];
				tmp7 = stack[--sp];
				tmp8 = stack[--sp];
				tmp9 = stack[--sp];
				tmp10 = Heap.memory[Heap.handles[tmp9] + Script.slotIndex[7]];
				tmp11 = 0;
				tmp12 = 0;
				// Alignment 1 shifts by half the size and 2 by all of it: width 40 with alignment
				// 1 moves left by 20.
				if (tmp2 == 2)
					tmp12 = tmp4;
				else if (tmp2 == 1)
					tmp12 = tmp4 >> 1;
				if (tmp == 2)
					tmp11 = tmp3;
				else if (tmp == 1)
					tmp11 = tmp3 >> 1;
				// Shape 16 is drawn at the aligned rectangle between turning clipping on and off,
				// then the image is drawn shifted further by its source offset.
				Engine.setClipping(1);
				Engine.drawShape(Engine.writeMode != 0, 16, tmp8 - tmp12, tmp7 - tmp11, tmp4, tmp3);
				drawImage(tmp10, tmp8 - tmp6 - tmp12, tmp7 - tmp5 - tmp11, 0, 0);
				Engine.setClipping(0);
				break;
			// Uses the first frame, count and mask that setSpriteBounds stored in fields 0 to 2.
			case 111:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				drawBitmask(Heap.memory[Heap.handles[tmp3] + Script.slotIndex[0]],
						Heap.memory[Heap.handles[tmp3] + Script.slotIndex[1]], tmp2, tmp,
						Heap.memory[Heap.handles[tmp3] + Script.slotIndex[2]]);
				break;
			// Draws a single frame, with frame count 1 and mask 1.
			case 112:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				drawBitmask(tmp3, 1, tmp2, tmp, 1);
				break;
			// Native 114 passes a negated heap string id and 115 a constant id minus 2 to
			// Engine.drawShapeEx.
			case 114:
			case 115:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = stack[--sp];
				if (op == 114)
					tmp5 = -Heap.memory[Heap.handles[tmp5] + Script.slotIndex[14]];
				else
					tmp5 -= 2;
				Engine.drawShapeEx(Engine.writeMode != 0, 3, tmp4, tmp3, tmp2, tmp, tmp5, -32768);
				break;
			case 116:
			case 117:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = stack[--sp];
				tmp6 = stack[--sp];
				if (op == 116)
					tmp6 = -Heap.memory[Heap.handles[tmp6] + Script.slotIndex[14]];
				else
					tmp6 -= 2;
				Engine.drawShapeEx(Engine.writeMode != 0, 4, tmp4, tmp3, tmp2, tmp, tmp6, tmp5);
				break;
			case 118:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = stack[--sp];
				Engine.drawShapeEx(Engine.writeMode != 0, 5, tmp4, tmp3, tmp2, tmp, 0, tmp5);
				break;
			// The two style values are packed as low | high << 4: 3 and 2 give 0x23.
			case 119:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = stack[--sp];
				tmp6 = stack[--sp];
				tmp7 = stack[--sp];
				Engine.drawShapeEx(Engine.writeMode != 0, 5, tmp4, tmp3, tmp2, tmp,
						tmp6 | (tmp5 << 4), tmp7);
				break;
			case 120: {
				// make the object's image slot the active one
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[18]];
				tmp3 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[20]];
				tmp4 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[21]];
				// The slot number comes from the object's field, so the object must already hold a
				// valid slot in Engine.imageSlots.
				Engine.imageSlots[tmp2].setFrame(tmp3);
				Engine.imageSlots[tmp2].state = tmp4;
				Engine.activeSlot = (byte) tmp2;
				break;
			}
			// Pushed as x, y, width, height; the box is drawn only when it overlaps the view.
			// Shape 14 receives the right and bottom edges: x 170, width 20 gives 190.
			case 121: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];

				tmp5 = tmp3 + tmp;
				tmp6 = tmp4 + tmp2;

				if (tmp6 > 0 && tmp4 < Engine.viewWidth && tmp5 > 0 && tmp3 < Engine.viewHeight)
					Engine.drawShape(Engine.writeMode != 0, 14, tmp4, tmp3, tmp6,
							tmp5);
				break;
			}
			// Unsupported display natives only remove their arguments or write 0 on top.
			case 130: {
				sp -= 5;
				System.err
						.println("setDisplayCoords is not supported in java yet");
				break;
			}
			case 131:
				--sp;
				break;
			case 132:
			case 133:
			case 134:
			case 135:
				stack[sp - 1] = 0;
				System.err.println("switch display is not supported in java yet");
				break;
			// Every drawing native passes writeMode != 0 to Engine.
			case 136:
				Engine.writeMode = stack[--sp];
				break;
			case 142:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				Engine.drawShape(Engine.writeMode != 0, 25, tmp4, tmp3, tmp2, tmp);
				break;
			case 143:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				Engine.drawShape(Engine.writeMode != 0, 26, tmp4, tmp3, tmp2, tmp);
				break;
			// Selection 0 only re-enables the object's slot when field 19 is 1. Otherwise field 19
			// of 0 looks a slot up by the tag in field 22, and any other value creates a sprite
			// slot in a free entry; slot, frame and state are stored, and -1 and zeros are stored
			// when nothing was found.
			case 151: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				int curSel = tmp;
				int reg = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[19]];
				int slot = -1;
				int state = 0;
				int frame = 0;
				if (curSel == 0) {
					slot = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[18]];
					if (reg == 1) {
						if (slot != -1) {
							if (Engine.imageSlots[slot] != null)
								Engine.imageSlots[slot].enabled = true;
						}
					}
					break;
				}
				if (reg == 0) {
					curSel = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[22]];
					slot = findSpriteSlot(curSel);
				} else {
					slot = findSpriteSlot(-1);
					if (slot != -1)
						Engine.imageSlots[slot] = new ImageSlot(Engine.sprites, curSel);
				}
				if (slot != -1) {
					frame = Engine.imageSlots[slot].getFrame(-1);
					state = Engine.imageSlots[slot].getState();
				}
				Heap.memory[Heap.handles[tmp2] + Script.slotIndex[18]] = slot;
				Heap.memory[Heap.handles[tmp2] + Script.slotIndex[20]] = frame;
				Heap.memory[Heap.handles[tmp2] + Script.slotIndex[21]] = state;
				break;
			}
			// Drops the three values on top, then resets the slot, frame and state fields of the
			// object under them.
			case 152:
				sp -= 3;
				tmp = stack[--sp];
				Heap.memory[Heap.handles[tmp] + Script.slotIndex[18]] = -1;
				Heap.memory[Heap.handles[tmp] + Script.slotIndex[20]] = 0;
				Heap.memory[Heap.handles[tmp] + Script.slotIndex[21]] = 0;
				break;
			// Copies the object's frame and state back to its slot only while that slot is the
			// active one.
			case 154:
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[18]];
				if (Engine.activeSlot == tmp2) {
					tmp3 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[20]];
					tmp4 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[21]];
					Engine.imageSlots[tmp2].setFrame(tmp3);
					Engine.imageSlots[tmp2].state = tmp4;
					Engine.applySlot();
				}
				break;
			case 155:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				setSpriteBounds(tmp4, tmp3, tmp2, tmp);
				break;
			// Natives 160 to 162 subtract 2 from a constant text id before passing it on.
			case 160: {
				tmp = stack[--sp] - 2;
				stack[sp++] = Engine.measureWidth(tmp);
				break;
			}
			case 161: {
				tmp = stack[--sp] - 2;
				stack[sp++] = Engine.measureHeight(tmp);
				break;
			}
			case 162: {
				tmp = stack[--sp] - 2;
				tmp2 = stack[--sp];
				Script.setString(Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]],
						Engine.readText(tmp));
				break;
			}
			// Pops the layer number and discards one more value.
			case 165:
				tmp = stack[--sp];
				sp--;
				Engine.selectLayer(tmp);
				break;
			case 166:
				stack[sp++] = 1;
				break;
			// The audio session is created on first play and only when CGame.hasSound is set.
			case 167:
				tmp = stack[--sp];
				if (CGame.hasSound) {
					if (CGame.audio == null)
						CGame.ensureSession();
					CGame.audio.play(tmp);
				}
				break;
			// -1 stops all sounds; any other value calls stop without passing the value.
			case 168:
				tmp = stack[--sp];
				if (CGame.hasSound && CGame.audio != null) {
					if (tmp == -1)
						CGame.audio.stopAll();
					else
						CGame.audio.stop();
				}
				break;
			// Pushes 1 only when a session exists and Audio reports it is ready.
			case 169:
				tmp = 0;

				if (CGame.audio != null && Audio.isAudioReady())
					tmp = 1;
				stack[sp++] = tmp;
				break;
			// Clamps to 0..100, so 150 sets 100 and -5 sets 0.
			case 170:
				tmp = stack[--sp];
				if (tmp < 0)
					tmp = 0;
				if (tmp > 100)
					tmp = 100;
				Audio.setVolume(tmp);
				break;
			case 171:
				stack[sp++] = Audio.volume;
				break;
			case 172:
				Engine.userSetting = stack[--sp];
				break;
			// Logs an error without touching the stack.
			case 173:
			case 174:
			case 175:
			case 176:
			case 177:
			case 178:
				Engine.logError("BG Music is not supported for J2ME");
				break;
			// A nonzero flag puts a new image slot into the object and zeroes its width, height
			// and loaded fields; zero frees the slot the object holds.
			case 200: {
				tmp = stack[--sp];
				obj = stack[--sp];
				if (tmp != 0) {
					Heap.memory[Heap.handles[obj] + Script.slotIndex[7]] = allocImage();
					Heap.memory[Heap.handles[obj] + Script.slotIndex[8]] = 0;
					Heap.memory[Heap.handles[obj] + Script.slotIndex[9]] = 0;
					Heap.memory[Heap.handles[obj] + Script.slotIndex[10]] = 0;
				} else
					freeImage(Heap.memory[Heap.handles[obj] + Script.slotIndex[7]]);
				break;
			}
			// Loads the named image into the slot from native 200; on success it stores width and
			// height, marks the object loaded and pushes 1, otherwise it pushes 0.
			case 201: {
				tmp = stack[--sp];
				obj = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[obj] + Script.slotIndex[7]];
				name = readString(tmp, false);
				Engine.images[tmp2] = Engine.loadImage(name, null);
				if (Engine.images[tmp2] != null) {
					Heap.memory[Heap.handles[obj] + Script.slotIndex[8]] = Engine.images[tmp2]
							.getWidth();
					Heap.memory[Heap.handles[obj] + Script.slotIndex[9]] = Engine.images[tmp2]
							.getHeight();
					Heap.memory[Heap.handles[obj] + Script.slotIndex[10]] = 1;
					stack[sp++] = 1;
				} else
					stack[sp++] = 0;
				break;
			}
			// A nonzero flag stores a new block id in the string field; zero frees the block it
			// names.
			case 210: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				if (tmp != 0)
					Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]] = allocBytes();
				else
					freeBytes(Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]]);
				break;
			}
			// Pushes the block's byte length minus one.
			case 211: {
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				stack[sp++] = Script.blockBytes[tmp2].length - 1;
				break;
			}
			// Natives 212 and 213 pass the heap string id negated, which marks it as a heap string
			// rather than a constant.
			case 212: {
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				stack[sp++] = Engine.measureWidth(-tmp2);
				break;
			}
			case 213: {
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				stack[sp++] = Engine.measureHeight(-tmp2);
				break;
			}
			// Text that does not parse as a decimal int gives 0.
			case 214: {
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				tmp3 = 0;
				try {
					tmp3 = Integer.parseInt(Script.getHeapString(tmp2));
				} catch (Exception e) {
				}
				stack[sp++] = tmp3;
				break;
			}
			// Sets the string to the decimal form of the int, so -12 becomes "-12".
			case 215: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				Script.setString(Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]], ""
						+ tmp);
				break;
			}
			case 216: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				Script.setString(Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]],
						Script.getConstString(tmp));
				break;
			}
			// Fills the string with one char per byte of a script array.
			case 217: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				Script.setString(Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]],
						readStringBytes(tmp));
				break;
			}
			case 218: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				tmp4 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				Script.setString(tmp3, Script.getHeapString(tmp4));
				break;
			}
			// The appended text is doubled only when it is exactly "|"; longer texts holding "|"
			// are appended as they are.
			case 219: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				tmp4 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				String tmpc = Script.getHeapString(tmp4);
				if (tmpc.compareTo("|") == 0)
					tmpc = "||";
				Script.setString(tmp3, Script.getHeapString(tmp3) + tmpc);
				break;
			}
			// Appends one char; '|' is appended as "||".
			case 220: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				if (tmp == '|')
					Script.setString(tmp3, Script.getHeapString(tmp3) + "||");
				else
					Script.setString(tmp3, Script.getHeapString(tmp3) + (char) tmp);
				break;
			}
			// An index outside the string pushes 0.
			case 221: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				String tmpc = Script.getHeapString(tmp3);
				char tmpres = 0;
				if (tmp >= 0 && tmp < tmpc.length())
					tmpres = tmpc.charAt(tmp);
				stack[sp++] = tmpres;
				break;
			}
			// Pushes String.compareTo, which is 0 when equal and negative or positive by the first
			// differing char or by length.
			case 222: {
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				tmp4 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				String s1 = Script.getHeapString(tmp3);
				String s2 = Script.getHeapString(tmp4);
				stack[sp++] = s1.compareTo(s2);
				break;
			}
			case 223: {
				// replace the character at an index with a string
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[14]];
				tmp5 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				// Pushed as target string, inserted string, index; an index outside the string
				// throws and the crash is logged.
				String tmpc = Script.getHeapString(tmp4).substring(0, tmp);
				Script.setString(tmp4, tmpc + Script.getHeapString(tmp5) + Script.getHeapString(tmp4).substring(tmp+1));
				break;
			}
			case 224: {
				// find string
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[14]];
				tmp5 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				// Pushes -1 when the text is not found at or after the start index.
				stack[sp++] = Script.getHeapString(tmp4).indexOf(Script.getHeapString(tmp5), tmp);
				break;
			}
			case 225: {
				// delete part of string
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[14]];
				// Pushed as string, start, end; the text keeps [0, start) and [end, length):
				// "abcdef" with 1 and 3 becomes "adef".
				String tmpc = Script.getHeapString(tmp4).substring(0, tmp2);
				Script.setString(tmp4, tmpc + Script.getHeapString(tmp4).substring(tmp));
				break;
			}
			case 226: {
				// get string part
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[14]];
				String tmpc = Script.getHeapString(tmp4);
				// Pushed as string, start, end; only the end is clamped: "hello" with 1 and 10
				// becomes "ello".
				if(tmp > tmpc.length())
					tmp = tmpc.length();
				Script.setString(tmp4, tmpc.substring(tmp2, tmp));
				break;
			}
			case 227: {
				// replace string occurrence with a new string
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				
				// Pushed as target string, search string, replacement string.
				tmp4 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[14]];
				tmp5 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				tmp6 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				String strSearch = Script.getHeapString(tmp6);
				String strWith = Script.getHeapString(tmp5);
				String strOrg = Script.getHeapString(tmp4);
				
				int lenSearch = strSearch.length();
				int starti = 0;
				
				String strres = "";
				// Each search restarts after the last match, so the inserted text is never
				// searched again. An empty search string matches nothing.
				while (lenSearch > 0 && (starti = strOrg.indexOf(strSearch, 0)) != -1 ) {
					strres += strOrg.substring(0, starti) + strWith;
					strOrg = strOrg.substring(starti+lenSearch);
				}
				// For example "a-b-c" with "-" and "+" becomes "a+b+c".
				Script.setString(tmp4, strres+strOrg);
				break;
			}
			case 228: {
				// decode the UTF-8 bytes of the string as "Unicode"
				tmp = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				String tmpc = Script.getHeapString(tmp3);
				try {
					tmpc = new String(tmpc.getBytes("UTF-8"), "Unicode");
				} catch (Exception err) {
				}
				Script.setString(tmp3, tmpc);
				break;
			}
			case 229: {
				// re-encode the string through UTF-8
				tmp = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				String tmpc = Script.getHeapString(tmp3);
				try {
					tmpc = new String(tmpc.getBytes("UTF-8"), "UTF-8");
				} catch (Exception err) {
				}
				Script.setString(tmp3, tmpc);
				break;
			}
			// Native 231 first pops a text area height and width; both then measure a string with
			// mode 3 when the top flag is nonzero, else mode 1.
			case 230:
			case 231:
				if (op == 231) {
					Engine.textAreaHeight = stack[--sp];
					Engine.textAreaWidth = stack[--sp];
				}
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[14]];
				tmp5 = tmp != 0 ? 3 : 1;
				stack[sp++] = Engine.measureText(tmp5, -tmp4, -tmp4, tmp2);
				break;
			// Passes the negated heap string id and the top value to Engine.countLines.
			case 232:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[14]];
				stack[sp++] = Engine.countLines(-tmp3, tmp);
				break;
			case 233:
				// edit a string object's text: (string, maxLen, flags). The run ends, and the
				// frames wait until the text box closes.
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				CGame.showTextInput(Heap.memory[Heap.handles[tmp3] + Script.slotIndex[14]], tmp2, tmp);
				return true;
			case 290:
			case 291:
				// open a resource for reading
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				// Native 291 takes the name as a constant id and 290 from a string object.
				tmp3 = loadResource(readString(tmp, op == 291));
				// A buffer id of zero or more goes into the object's reader field at
				// Script.slotIndex[26].
				if (tmp3 >= 0) {
					Heap.memory[Heap.handles[tmp2] + Script.slotIndex[26]] = tmp3;
				} else {
					Script.freeSlot(tmp2);
					// On failure the object slot is freed and the stack cell six below the new top
					// is set to 0.
					stack[sp - 6] = 0;
				}
				break;
			case 292:
				// open a reader on an array, or close it
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				// A zero flag closes the reader by freeing its buffer.
				if (tmp2 == 0) {
					freeByteArray(Heap.memory[Heap.handles[tmp3] + Script.slotIndex[26]]);
					break;
				}
				// Copies every element of the array into a new buffer and starts reading at 0.
				tmp4 = Heap.memory[Heap.handles[tmp]] & 0xffffff;
				tmp5 = allocByteArray(tmp4);
				Heap.memory[Heap.handles[tmp3] + Script.slotIndex[26]] = tmp5;
				Heap.memory[Heap.handles[tmp3] + Script.slotIndex[27]] = 0;
				for (int i = 0; i < tmp4; ++i) {
					Script.byteBuffers[tmp5][i] = (byte) Script.readByte(tmp, i);
				}
				break;
			// Pushes the byte length of the reader's buffer.
			case 293:
				tmp = stack[--sp];
				tmp2 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[26]];
				stack[sp++] = Script.byteBuffers[tmp2].length;
				break;
			case 294:
				// read a little-endian signed value of 1 to 4 bytes
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[26]];
				tmp4 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[27]];
				// A read that would pass the end pushes -1 and leaves the position unchanged.
				if (tmp4 + tmp > Script.byteBuffers[tmp3].length) {
					stack[sp++] = -1;
					break;
				}
				tmp5 = 0;
				tmp6 = 0;
				for (int i = 0; i < tmp; ++i) {
					tmp6 |= (Script.byteBuffers[tmp3][tmp4] & 0xff) << tmp5;
					tmp5 += 8;
					tmp4++;
				}
				// Sizes 1 to 3 are sign-extended from their top bit: bytes 0xFE 0xFF with size 2
				// form 0xFFFE, which becomes -2; size 4 already fills the int.
				switch (tmp) {
				case 1:
					if ((tmp6 & 0x80) != 0)
						tmp6 |= 0xffffff00;
					break;
				case 2:
					if ((tmp6 & 0x8000) != 0)
						tmp6 |= 0xffff0000;
					break;
				case 3:
					if ((tmp6 & 0x800000) != 0)
						tmp6 |= 0xff000000;
					break;
				}
				stack[sp++] = tmp6;
				// The position is stored only after a full read.
				Heap.memory[Heap.handles[tmp2] + Script.slotIndex[27]] = tmp4;
				break;
			case 295:
				// skip bytes
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[27]];
				// Adds the count to the read position with no bounds test, so later reads decide
				// what happens past the end.
				Heap.memory[Heap.handles[tmp2] + Script.slotIndex[27]] = tmp3 + tmp;
				break;
			case 296:
				// copy bytes into a script array
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = Heap.memory[Heap.handles[tmp4] + Script.slotIndex[26]];
				tmp6 = Heap.memory[Heap.handles[tmp4] + Script.slotIndex[27]];
				// Copies the smallest of the count, the bytes left and the array room after the
				// offset: 16 asked, 10 left, 12 long at offset 4 copies 8, which is pushed.
				tmp7 = Script.byteBuffers[tmp5].length - tmp6;
				tmp8 = tmp > tmp7 ? tmp7 : tmp;
				tmp9 = Heap.memory[Heap.handles[tmp3]] & 0xffffff;
				if (tmp9 - tmp2 < tmp8)
					tmp8 = tmp9 - tmp2;
				for (int i = 0; i < tmp8; ++i) {
					Script.storeByte(tmp3, tmp2, Script.byteBuffers[tmp5][tmp6]);
					tmp6++;
					tmp2++;
				}
				Heap.memory[Heap.handles[tmp4] + Script.slotIndex[27]] = tmp6;
				stack[sp++] = tmp8;
				break;
			case 297: {
				// read a zero-terminated 16-bit string
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[26]];
				tmp4 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[27]];
				tmp5 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				String str = "";
				// Stops at a zero char or when fewer than two bytes remain; each char is low byte
				// first.
				while (tmp4 + 1 < Script.byteBuffers[tmp3].length) {
					tmp6 = (Script.byteBuffers[tmp3][tmp4] & 0xff) | Script.byteBuffers[tmp3][tmp4 + 1] << 8;
					tmp4 += 2;
					if (tmp6 == 0)
						break;
					str += (char) tmp6;
				}
				Script.setString(tmp5, str);
				Heap.memory[Heap.handles[tmp2] + Script.slotIndex[27]] = tmp4;
				break;
			}
			case 300:
				// open a write buffer, or close it
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				if (tmp2 == 0) {
					freeByteArray(Heap.memory[Heap.handles[tmp3] + Script.slotIndex[28]]);
					break;
				}
				// The buffer starts at the given size and the write position at 0.
				tmp4 = allocByteArray(tmp);
				Heap.memory[Heap.handles[tmp3] + Script.slotIndex[28]] = tmp4;
				Heap.memory[Heap.handles[tmp3] + Script.slotIndex[29]] = 0;
				break;
			// Writes bytes 0 up to the write position under the given name and pushes
			// Storage.write's result.
			case 301:
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				name = readString(tmp, false);
				tmp3 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[28]];
				tmp4 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[29]];
				stack[sp++] = Storage.write(name, Script.byteBuffers[tmp3], 0, tmp4, true);
				break;
			case 302:
				// write a little-endian value of 1 to 4 bytes
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[28]];
				tmp5 = Heap.memory[Heap.handles[tmp3] + Script.slotIndex[29]];
				// Grows by 100 bytes, which is enough for any value of up to 4 bytes.
				if (tmp5 + tmp > Script.byteBuffers[tmp4].length)
					Script.byteBuffers[tmp4] = growByteArray(Script.byteBuffers[tmp4], 100);
				tmp6 = 0;
				// Low byte first: 0x1234 with size 2 writes 0x34 then 0x12.
				for (int i = 0; i < tmp; ++i) {
					Script.byteBuffers[tmp4][tmp5] = (byte) (tmp2 >> tmp6);
					tmp5++;
					tmp6 += 8;
				}
				Heap.memory[Heap.handles[tmp3] + Script.slotIndex[29]] = tmp5;
				break;
			case 303:
				// write bytes from a script array
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = stack[--sp];
				tmp4 = stack[--sp];
				tmp5 = Heap.memory[Heap.handles[tmp4] + Script.slotIndex[28]];
				tmp6 = Heap.memory[Heap.handles[tmp4] + Script.slotIndex[29]];
				tmp7 = Script.byteBuffers[tmp5].length;
				// Grows by the shortfall but at least 100: 250 used of 256 and 20 more needed adds
				// 100.
				if (tmp6 + tmp > tmp7) {
					tmp8 = tmp6 + tmp - tmp7;
					if (tmp8 < 100)
						tmp8 = 100;
					Script.byteBuffers[tmp5] = growByteArray(Script.byteBuffers[tmp5], tmp8);
				}
				for (int i = 0; i < tmp; ++i) {
					Script.byteBuffers[tmp5][tmp6] = (byte) Script.readByte(tmp3, tmp2);
					tmp6++;
					tmp2++;
				}
				Heap.memory[Heap.handles[tmp4] + Script.slotIndex[29]] = tmp6;
				break;
			case 304: {
				// write a zero-terminated 16-bit string
				tmp = stack[--sp];
				tmp2 = stack[--sp];
				tmp3 = Heap.memory[Heap.handles[tmp] + Script.slotIndex[14]];
				String str = Script.getHeapString(tmp3);
				tmp4 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[28]];
				tmp5 = Heap.memory[Heap.handles[tmp2] + Script.slotIndex[29]];
				for (int i = 0; i < str.length(); ++i) {
					char ch = str.charAt(i);
					// The buffer grows before each char so two bytes always fit.
					if (tmp5 + 2 >= Script.byteBuffers[tmp4].length)
						Script.byteBuffers[tmp4] = growByteArray(Script.byteBuffers[tmp4], 100);
					Script.byteBuffers[tmp4][tmp5++] = (byte) ch;
					Script.byteBuffers[tmp4][tmp5++] = (byte) (ch >> 8);
				}
				// Two zero bytes end the string, matching the reader in native 297.
				if (tmp5 + 2 > Script.byteBuffers[tmp4].length)
					Script.byteBuffers[tmp4] = growByteArray(Script.byteBuffers[tmp4], 100);
				Script.byteBuffers[tmp4][tmp5++] = 0;
				Script.byteBuffers[tmp4][tmp5++] = 0;
				Heap.memory[Heap.handles[tmp2] + Script.slotIndex[29]] = tmp5;
				break;
			}
			case 310: {
				// packed time: hour | minute << 8 | second << 16
				Calendar now = Calendar.getInstance();
				// Calendar.HOUR_OF_DAY is the 24-hour field (0-23). For example 15:07:09 packs to
				// 0x09070F.
				tmp = (now.get(Calendar.HOUR_OF_DAY) & 0xff)
						| ((now.get(Calendar.MINUTE) & 0xff) << 8)
						| ((now.get(Calendar.SECOND) & 0xff) << 16);
				stack[sp++] = tmp;
				break;
			}
			case 311: {
				// packed date: year | month << 16 | day << 24
				Calendar now = Calendar.getInstance();
				// Calendar.MONTH counts from 0, so 1 is added; + binds tighter than &, so the sum
				// is masked.
				tmp = (now.get(Calendar.YEAR) & 0xffff)
						| ((now.get(Calendar.MONTH) + 1 & 0xff) << 16)
						| ((now.get(Calendar.DAY_OF_MONTH) & 0xff) << 24);
				stack[sp++] = tmp;
				break;
			}
			// Milliseconds since Input.startTime, masked to 31 bits so it stays non-negative and
			// wraps after about 24.8 days.
			case 312:
				tmp = (int) ((System.currentTimeMillis() - Input.startTime) & 0x7fffffffL);
				stack[sp++] = tmp;
				break;
			// Switches Engine to menu 2 and shows the text of a string object.
			case 325:
				tmp = stack[--sp];
				name = readString(tmp, false);
				Engine.setMenu(2);
				Engine.showMessage(name);
				break;
			// An unknown native number is only reported; the caller goes on.
			default:
				System.err.println("native command not found " + op);
				break;
			}
			return false;
		} catch (Throwable e) {
			String msg = "crash in native function:" + "\nex=" + e.toString();
			msg += "\nPC=" + opStart;
			msg += "\nNF=" + op;
			msg += "\nRMC ObjId=" + objId;
			Engine.logMessage(500000, msg);
		}
		return false;
	}

	/**
	 * A function with flag 0x04 is native, and its entry is the native number. Otherwise the
	 * return pc, caller fp and argument count are pushed, fp moves past them, room is made for the
	 * locals, and execution jumps to the entry.
	 */
	private boolean callFunction(FunctionInfo func) {
		if ((func.flags & 0x04) != 0)
			return executeNative(func.entry);
		stack[sp++] = pc;
		stack[sp++] = fp;
		stack[sp++] = func.argCount;
		fp = sp; // the next slot is the local heap
		// The locals are not cleared, so they hold whatever the cells held before.
		sp += func.localCount;
		pc = func.entry;
		return false;
	}

	/**
	 * A negative saved pc marks an entry frame set up from outside, so true tells run to stop.
	 * With -1, the first argument's object slot is freed first.
	 */
	private boolean returnFromFunction() {
		pc = stack[fp - 3];
		if (pc < 0) {
			if (pc == -1) {
				int heapId = stack[(fp - stack[fp - 1] - 3)];
				Script.freeSlot(heapId);
			}
			return true;
		} else {
			// Pops the header and the arguments: fp 10 with two arguments sets sp to 10 - 2 - 3 =
			// 5, where the first argument was.
			sp = fp - stack[fp - 1] - 3;
			fp = stack[fp - 2];
			return false;
		}
	}

	/**
	 * The top value is read before the frame is popped, since popping moves sp below it.
	 */
	private void returnTop() {
		int result = stack[sp - 1];
		returnFromFunction();
		stack[sp++] = result;
	}

	/**
	 * Reads the first argument before the frame is popped and pushes it as the result.
	 */
	private void returnFirstArg() {
		int result = stack[fp - stack[fp - 1] - 3];
		returnFromFunction();
		stack[sp++] = result;
	}

	/**
	 * Tries each system property name in order and returns the first non-empty value; when every
	 * lookup gives null it returns a fixed message.
	 */
	private static String getImei() {
		String[] ids = { "com.sonyericsson.imei", "com.nokia.mid.imei",
				"com.nokia.imei", "com.nokia.IMEI", "com.motorola.IMEI",
				"com.siemens.IMEI", "com.siemens.imei", "com.samsung.imei",
				"com.lg.imei", "phone.imei", "IMEI" };
		String imei = null;
		for (int i = 0; i < ids.length; i++) {
			imei = null;
			try {
				imei = System.getProperty(ids[i]);
			} catch (Exception e) {
			}
			if (imei != null && imei.length() > 0)
				break;
		}
		if (imei == null) {
			imei = "get_device_id not supported";
		}
		return imei;
	}

	/**
	 * Bit k of mask selects frame source + k: mask 5 over three frames draws source and source +
	 * 2.
	 */
	private static void drawBitmask(int source, int frames, int x, int y,
			int mask) {
		for (int i = 0; i < frames; ++i) {
			if ((mask & 1) == 1) {
				Engine.drawImpactCmd(Engine.writeMode != 0, source, x, y);
			}
			++source;
			mask >>= 1;
		}
	}

	/**
	 * A constant id is looked up in Script's constants; otherwise regId is a string object whose
	 * field 14 holds the heap string id.
	 */
	private static String readString(int regId, boolean constant) {
		if (constant)
			return Script.getConstString(regId);
		return Script.getHeapString(Heap.memory[Heap.handles[regId] + Script.slotIndex[14]]);
	}

	/**
	 * Builds the string one char per array byte, so each char is in the byte range only.
	 */
	private static String readStringBytes(int regId) {
		String str = "";
		int len = Heap.memory[Heap.handles[regId]] & 0xffffff;
		for (int i = 0; i < len; ++i) {
			str += (char) Script.readByteAt(regId, i, 1);
		}
		return str;
	}

	/**
	 * Reuses the first null entry of Engine.images, or grows the array by one and takes the new
	 * last index.
	 */
	private int allocImage() {
		int imageSlot = -1;
		int len = 0;
		if (Engine.images != null)
			len = Engine.images.length;
		for (int i = 0; i < len; ++i) {
			if (Engine.images[i] == null) {
				imageSlot = i;
				break;
			}
		}
		if (imageSlot == -1) {
			imageSlot = len;
			Image[] newImages = new Image[len + 1];
			for (int i = 0; i < len; ++i) {
				newImages[i] = Engine.images[i];
			}
			Engine.images = newImages;
		}
		// A 1x1 placeholder marks the slot as taken until an image is loaded into it.
		Engine.images[imageSlot] = Image.createImage(1, 1);
		return imageSlot;
	}

	/**
	 * Clearing the entry lets allocImage hand the slot out again.
	 */
	private static void freeImage(int imageSlot) {
		Engine.images[imageSlot] = null;
	}

	/**
	 * Four parallel arrays grow by one together so each block id is valid in all of them; id 0 is
	 * never returned, so the search starts at 1.
	 */
	private int allocBytes() {
		int len = 0;
		if (Script.blockBytes != null)
			len = Script.blockBytes.length;
		// slot 0 is never handed out
		if (len == 0) {
			Script.blockBytes = growByteArrays(Script.blockBytes);
			Script.blockCounts = growShortArray(Script.blockCounts);
			Script.blockOffsets = growShortArray(Script.blockOffsets);
			Script.byteFlags = growByteArray(Script.byteFlags, 1);
			len = 1;
		}
		int id = -1;
		for (int i = 1; i < len; ++i) {
			if (Script.blockBytes[i] == null) {
				id = i;
				break;
			}
		}
		if (id == -1) {
			Script.blockBytes = growByteArrays(Script.blockBytes);
			Script.blockCounts = growShortArray(Script.blockCounts);
			Script.blockOffsets = growShortArray(Script.blockOffsets);
			Script.byteFlags = growByteArray(Script.byteFlags, 1);
			id = len;
		}
		// A one-byte block marks the id as taken.
		Script.blockBytes[id] = new byte[1];
		return id;
	}

	private static void freeBytes(int id) {
		Script.blockBytes[id] = null;
	}

	/**
	 * Reuses the first null buffer or grows the table by one; a size of 0 leaves the entry null
	 * for the caller to fill.
	 */
	private int allocByteArray(int size) {
		int id = -1;
		int len = 0;
		if (Script.byteBuffers != null)
			len = Script.byteBuffers.length;
		for (int i = 0; i < len; ++i) {
			if (Script.byteBuffers[i] == null) {
				id = i;
				break;
			}
		}
		if (id == -1) {
			Script.byteBuffers = growByteArrays(Script.byteBuffers);
			id = len;
		}
		if (size > 0)
			Script.byteBuffers[id] = new byte[size];
		return id;
	}

	private static void freeByteArray(int id) {
		Script.byteBuffers[id] = null;
	}

	/**
	 * Stores the union box of the frames first to first + count - 1 that mask selects. With no
	 * bit set, width and height come out negative (-0x1FFFFFE).
	 */
	private static void setSpriteBounds(int obj, int first, int count,
			int mask) {
		// Fields 0 to 2 keep the first frame, count and mask that native 111 later passes to
		// drawBitmask.
		Heap.memory[Heap.handles[obj] + Script.slotIndex[0]] = first;
		Heap.memory[Heap.handles[obj] + Script.slotIndex[1]] = count;
		Heap.memory[Heap.handles[obj] + Script.slotIndex[2]] = mask;
		// The start values are placed so the first selected frame replaces all four.
		int right = -0xffffff;
		int left = 0xffffff;
		int top = 0xffffff;
		int bottom = -0xffffff;
		for (int k = 0; k < count; ++k) {
			if ((mask & 1) == 1) {
				int xt = Engine.sprites.getOffsetX(first);
				int xb = xt + Engine.sprites.getSpriteWidth(first);
				int yt = Engine.sprites.getOffsetY(first);
				int yb = yt + Engine.sprites.getSpriteHeight(first);
				if (yt < top)
					top = yt;
				if (yb > bottom)
					bottom = yb;
				if (xt < left)
					left = xt;
				if (xb > right)
					right = xb;
			}
			mask >>= 1;
			++first;
		}
		Heap.memory[Heap.handles[obj] + Script.slotIndex[3]] = right - left;
		Heap.memory[Heap.handles[obj] + Script.slotIndex[4]] = bottom - top;
		Heap.memory[Heap.handles[obj] + Script.slotIndex[5]] = left;
		Heap.memory[Heap.handles[obj] + Script.slotIndex[6]] = top;
	}

	/**
	 * Creates 32 empty slots on first use; tag -1 returns the first free slot, any other tag the
	 * first slot with that tag; -1 means none.
	 */
	private static int findSpriteSlot(int tag) {
		if (Engine.imageSlots == null) {
			Engine.imageSlots = new ImageSlot[32];
		}
		if (tag == -1) {
			for (int j = 0; j < 32; ++j) {
				if (Engine.imageSlots[j] == null)
					return j;
			}
		} else {
			for (int j = 0; j < Engine.imageSlots.length; ++j) {
				if (Engine.imageSlots[j] != null && Engine.imageSlots[j].tag == tag)
					return j;
			}
		}
		return -1;
	}

	/**
	 * Anchor 1 centres and 2 aligns the right or bottom edge: width 30 with anchorX 1 moves x left
	 * by 15. A null image draws nothing.
	 */
	private static void drawImage(int source, int x, int y, int anchorX,
			int anchorY) {
		if (Engine.images[source] == null)
			return;
		int width = Engine.images[source].getWidth();
		int height = Engine.images[source].getHeight();
		if (anchorX == 1)
			x -= width >> 1;
		else if (anchorX == 2)
			x -= width;
		if (anchorY == 1)
			y -= height >> 1;
		else if (anchorY == 2)
			y -= height;
		Engine.drawImgSlot(Engine.writeMode != 0, source, x, y);
	}

	/**
	 * Names that Storage accepts are read from storage, others from the application's resources
	 * under "/"; a null result gives -1 and the entry stays null.
	 */
	private int loadResource(String name) {
		int id = allocByteArray(0);
		if (Storage.isValid(name))
			Script.byteBuffers[id] = Storage.readResource(name);
		else
			Script.byteBuffers[id] = Engine.loadBytes("/" + name);
		if (Script.byteBuffers[id] == null)
			id = -1;
		return id;
	}

	/**
	 * Copies into a new array one element longer, so each call costs a full copy.
	 */
	private short[] growShortArray(short[] data) {
		int len = 0;
		if (data != null)
			len = data.length;
		len += 1;
		short[] newData = new short[len];
		for (int j = 0; j < len - 1; ++j) {
			newData[j] = data[j];
		}
		return newData;
	}

	/**
	 * Adds size zeroed bytes after the copied contents; a null list gives a new array of size
	 * bytes.
	 */
	private static byte[] growByteArray(byte[] list, int size) {
		int len = 0;
		if (list != null)
			len = list.length;
		len += size;
		byte[] newList = new byte[len];
		for (int j = 0; j < len - size; ++j) {
			newList[j] = list[j];
		}
		return newList;
	}

	/**
	 * Adds one null entry after the copied references; the inner arrays are shared, not copied.
	 */
	private static byte[][] growByteArrays(byte[][] arrays) {
		int len = 0;
		if (arrays != null)
			len = arrays.length;
		len += 1;
		byte[][] newBytes = new byte[len][];
		for (int j = 0; j < len - 1; ++j) {
			newBytes[j] = arrays[j];
		}
		return newBytes;
	}
}
