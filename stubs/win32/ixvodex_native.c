/*
 * Stand-in for the project's own ixvodex_native.dll, built on Linux as libixvodex_native.so for the
 * tests and linked to the kernel32 stand-in (libkernel32.so), whose handles it returns.
 * Only createProcess, exported on 32-bit Windows under its stdcall name _createProcess@16. The GNU
 * linker reads an '@' in a symbol name as a symbol version, so here it has its plain C name, the
 * name NativeFunction looks up where stdcall names are not decorated.
 * Build: gcc -shared -fPIC -o libixvodex_native.so ixvodex_native.c -L. -lkernel32 -Wl,-rpath,'$ORIGIN'
 */
#include <stddef.h>

#define STARTF_USESHOWWINDOW 1

int CreateProcessA(const char *lpApplicationName, const char *lpCommandLine, void *lpProcessAttributes, void *lpThreadAttributes,
		int bInheritHandles, unsigned dwCreationFlags, const char *lpEnvironment, const char *lpCurrentDirectory,
		int *lpStartupInfo, int *lpProcessInformation);

/*
 * Starts the program of the command line (its first word) in workDir (NULL: the current directory)
 * with the environment block env (NULL: this process's environment), showing its window as show.
 * Returns the process handle, or 0 when the process could not be started.
 */
int createProcess(const char *cmdLine, const char *env, const char *workDir, const int show) {
	/* STARTUPINFOA of 32-bit Windows: cb, ..., dwFlags at 11, wShowWindow at 12 */
	int startupInfo[17] = {0};
	int processInformation[4] = {0};
	startupInfo[0] = sizeof(startupInfo);
	startupInfo[11] = STARTF_USESHOWWINDOW;
	startupInfo[12] = show;
	if (!CreateProcessA(NULL, cmdLine, NULL, NULL, 0, 0, env, workDir, startupInfo, processInformation)) return 0;
	return processInformation[0];
}
