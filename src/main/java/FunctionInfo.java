/** One entry of the script's function table. Flag 0x04 marks a native, whose entry is its number. */
final class FunctionInfo {
	int flags;
	int entry;
	int argCount;
	int localCount;
}
