/*
 * Stand-in for the Windows HTML Help control hhctrl.ocx, built on Linux as libhhctrl.ocx.so for the
 * tests. HtmlHelpA shows nothing: it records what it was asked to show, one line per call, in the
 * file named by the environment variable HHCTRL_STUB_LOG (standard error when that is not set):
 *   topic <help file> <context id>    for HH_HELP_CONTEXT
 *   toc <help file>                   for HH_DISPLAY_TOC
 * A help file that cannot be read fails the call, as HtmlHelpA fails on a missing .chm file.
 * Build: gcc -shared -fPIC -o libhhctrl.ocx.so hhctrl.c
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define HH_DISPLAY_TOC 0x1
#define HH_HELP_CONTEXT 0xF
#define HH_GET_LAST_ERROR 0x14
#define S_OK 0
#define E_FAIL ((int) 0x80004005)

static int lastError = S_OK;

/* Returns a window handle (here a fixed non-zero number) on success and 0 on failure. */
int HtmlHelpA(const int hwndCaller, const char *pszFile, const unsigned uCommand, const uintptr_t dwData) {
	if (uCommand == HH_GET_LAST_ERROR) {
		/* HH_LAST_ERROR: cbStruct, hr, description */
		((int *) dwData)[1] = lastError;
		return 1;
	}
	if ((uCommand != HH_HELP_CONTEXT && uCommand != HH_DISPLAY_TOC) || pszFile == NULL || access(pszFile, R_OK) != 0) {
		lastError = E_FAIL;
		return 0;
	}
	const char *logName = getenv("HHCTRL_STUB_LOG");
	FILE *log = logName == NULL ? stderr : fopen(logName, "a");
	if (log == NULL) {
		lastError = E_FAIL;
		return 0;
	}
	if (uCommand == HH_HELP_CONTEXT) {
		fprintf(log, "topic %s %d\n", pszFile, (int) dwData);
	} else {
		fprintf(log, "toc %s\n", pszFile);
	}
	if (log != stderr) fclose(log);
	lastError = S_OK;
	return 1;
}
