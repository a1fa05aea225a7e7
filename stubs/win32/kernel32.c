/*
 * Stand-in for the Windows kernel32.dll, built on Linux as libkernel32.so for the tests.
 * It holds only the functions the project calls through NativeFunction and does their work
 * with Linux means: processes are started with posix_spawn, handles are small numbers into
 * a table here, process facts come from /proc. Sizes follow the 32-bit Windows the Java side
 * assumes: handles and DWORDs are 32-bit ints, and PROCESSENTRY32/PROCESS_INFORMATION/FILETIME
 * have their 32-bit layouts. The one pointer returned (GetCommandLineA) is as wide as the JVM's.
 * Build: gcc -shared -fPIC -o libkernel32.so kernel32.c
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <locale.h>
#include <langinfo.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define STILL_ACTIVE 0x103
#define WAIT_OBJECT_0 0
#define WAIT_TIMEOUT 0x102
#define WAIT_FAILED 0xFFFFFFFF
#define INFINITE 0xFFFFFFFF
#define INVALID_HANDLE_VALUE (-1)
#define TH32CS_SNAPPROCESS 2
#define PROCESSENTRY32_SIZE 296
#define LOCALE_SDECIMAL 14
#define LOCALE_STHOUSAND 15
/* 100 ns intervals between 1601-01-01 and 1970-01-01 */
#define FILETIME_UNIX_EPOCH 116444736000000000LL

extern char **environ;

struct entry {
	int pid, ppid, threads;
	char name[260];
};

/* One slot per handle: a process or a process snapshot. */
struct object {
	int kind; /* 0 free, 1 process, 2 snapshot */
	int pid;
	int own; /* started here, so waitpid gives its exit status */
	int exited, exitCode, killed, killCode;
	unsigned long long startTicks;
	struct entry *entries;
	int count, next;
};

#define MAX_OBJECTS 4096
static struct object objects[MAX_OBJECTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int toHandle(const int index) {
	return (index + 1) * 4;
}

static struct object *get(const int handle, const int kind) {
	const int index = handle / 4 - 1;
	if (handle % 4 != 0 || index < 0 || index >= MAX_OBJECTS || objects[index].kind != kind) return NULL;
	return &objects[index];
}

static int allocate(const int kind) {
	for (int i = 0; i < MAX_OBJECTS; i++) {
		if (objects[i].kind != 0) continue;
		memset(&objects[i], 0, sizeof(struct object));
		objects[i].kind = kind;
		return i;
	}
	return -1;
}

/* Reads /proc/<pid>/stat: parent, thread count, start time in clock ticks since boot, cpu ticks, state. */
static int readStat(const int pid, char *name, int *ppid, int *threads, unsigned long long *startTicks, unsigned long *userTicks, unsigned long *kernelTicks, char *state) {
	char path[64], buffer[1024];
	snprintf(path, sizeof(path), "/proc/%d/stat", pid);
	FILE *file = fopen(path, "r");
	if (file == NULL) return 0;
	const size_t n = fread(buffer, 1, sizeof(buffer) - 1, file);
	fclose(file);
	buffer[n] = 0;
	char *open = strchr(buffer, '('), *close = strrchr(buffer, ')');
	if (open == NULL || close == NULL || close < open) return 0;
	if (name != NULL) {
		const size_t length = close - open - 1 < 259 ? close - open - 1 : 259;
		memcpy(name, open + 1, length);
		name[length] = 0;
	}
	int parent = 0;
	long threadCount = 0;
	unsigned long long start = 0;
	unsigned long user = 0, kernel = 0;
	char s = 0;
	if (sscanf(close + 2, "%c %d %*d %*d %*d %*d %*u %*u %*u %*u %*u %lu %lu %*d %*d %*d %*d %ld %*d %llu",
			&s, &parent, &user, &kernel, &threadCount, &start) != 6) return 0;
	if (ppid != NULL) *ppid = parent;
	if (threads != NULL) *threads = (int) threadCount;
	if (startTicks != NULL) *startTicks = start;
	if (userTicks != NULL) *userTicks = user;
	if (kernelTicks != NULL) *kernelTicks = kernel;
	if (state != NULL) *state = s;
	return 1;
}

/* Brings the exit state of a process handle up to date; processes started here are reaped. */
static void update(struct object *o) {
	if (o->exited) return;
	if (o->own) {
		int status;
		const pid_t res = waitpid(o->pid, &status, WNOHANG);
		if (res == 0) return;
		int code = 0;
		if (res == o->pid) code = WIFEXITED(status) ? WEXITSTATUS(status) : o->killed ? o->killCode : 128 + WTERMSIG(status);
		/* every handle of this process learns the exit code, as waitpid gives it only once */
		for (int i = 0; i < MAX_OBJECTS; i++) {
			if (objects[i].kind != 1 || objects[i].pid != o->pid || objects[i].exited) continue;
			objects[i].exited = 1;
			objects[i].exitCode = code;
		}
		return;
	}
	unsigned long long startTicks;
	char state;
	/* gone, a zombie, or the pid taken by a newer process */
	if (readStat(o->pid, NULL, NULL, NULL, &startTicks, NULL, NULL, &state) && state != 'Z' && state != 'X' && startTicks == o->startTicks) return;
	o->exited = 1;
	o->exitCode = o->killed ? o->killCode : 0;
}

static int newProcessHandle(const int pid, const int own) {
	unsigned long long startTicks;
	if (!readStat(pid, NULL, NULL, NULL, &startTicks, NULL, NULL, NULL)) return 0;
	pthread_mutex_lock(&lock);
	const int index = allocate(1);
	if (index != -1) {
		objects[index].pid = pid;
		objects[index].own = own;
		objects[index].startTicks = startTicks;
	}
	pthread_mutex_unlock(&lock);
	return index == -1 ? 0 : toHandle(index);
}

/* Splits a command line into arguments by the rules of the Microsoft C runtime. */
static char **parseCommandLine(const char *commandLine) {
	const size_t length = strlen(commandLine);
	char **argv = calloc(length / 2 + 2, sizeof(char *));
	char *out = malloc(length + 1);
	const char *p = commandLine;
	int argc = 0;
	while (*p == ' ' || *p == '\t') p++;
	/* the program name: quotes only group, backslashes are plain */
	if (*p != 0) {
		argv[argc++] = out;
		if (*p == '"') {
			for (p++; *p != 0 && *p != '"'; ) *out++ = *p++;
			if (*p == '"') p++;
		} else {
			while (*p != 0 && *p != ' ' && *p != '\t') *out++ = *p++;
		}
		*out++ = 0;
	}
	for (;;) {
		while (*p == ' ' || *p == '\t') p++;
		if (*p == 0) break;
		argv[argc++] = out;
		int quoted = 0;
		while (*p != 0 && (quoted || (*p != ' ' && *p != '\t'))) {
			int backslashes = 0;
			while (*p == '\\') {
				backslashes++;
				p++;
			}
			if (*p == '"') {
				/* 2n backslashes and a quote: n backslashes and the quote toggles quoting; 2n+1: n and a literal quote */
				for (int i = 0; i < backslashes / 2; i++) *out++ = '\\';
				if (backslashes % 2 == 1) {
					*out++ = '"';
				} else if (quoted && p[1] == '"') {
					*out++ = '"';
					p++;
				} else {
					quoted = !quoted;
				}
				p++;
			} else {
				for (int i = 0; i < backslashes; i++) *out++ = '\\';
				if (*p != 0 && (quoted || (*p != ' ' && *p != '\t'))) *out++ = *p++;
			}
		}
		*out++ = 0;
	}
	argv[argc] = NULL;
	return argv;
}

/* An environment block is NUL-terminated "name=value" strings closed by an empty one. */
static char **parseEnvironmentBlock(const char *block) {
	int count = 0;
	for (const char *p = block; *p != 0; p += strlen(p) + 1) count++;
	char **envp = calloc(count + 1, sizeof(char *));
	count = 0;
	for (const char *p = block; *p != 0; p += strlen(p) + 1) envp[count++] = (char *) p;
	return envp;
}

/* lpProcessInformation gets hProcess, hThread (none here: 0), dwProcessId, dwThreadId. */
int CreateProcessA(const char *lpApplicationName, const char *lpCommandLine, void *lpProcessAttributes, void *lpThreadAttributes,
		int bInheritHandles, unsigned dwCreationFlags, const char *lpEnvironment, const char *lpCurrentDirectory,
		int *lpStartupInfo, int *lpProcessInformation) {
	if (lpApplicationName == NULL && lpCommandLine == NULL) return 0;
	char **argv = parseCommandLine(lpCommandLine != NULL ? lpCommandLine : lpApplicationName);
	if (argv[0] == NULL) {
		free(argv);
		return 0;
	}
	char **envp = lpEnvironment == NULL ? environ : parseEnvironmentBlock(lpEnvironment);
	posix_spawn_file_actions_t actions;
	posix_spawn_file_actions_init(&actions);
	if (lpCurrentDirectory != NULL) posix_spawn_file_actions_addchdir_np(&actions, lpCurrentDirectory);
	pid_t pid;
	/* without an application name the program is the first word, searched on the PATH */
	const int err = lpApplicationName != NULL
			? posix_spawn(&pid, lpApplicationName, &actions, NULL, argv, envp)
			: posix_spawnp(&pid, argv[0], &actions, NULL, argv, envp);
	posix_spawn_file_actions_destroy(&actions);
	free(argv[0]);
	free(argv);
	if (envp != environ) free(envp);
	if (err != 0) return 0;
	const int handle = newProcessHandle(pid, 1);
	if (handle == 0) return 0;
	lpProcessInformation[0] = handle;
	lpProcessInformation[1] = 0;
	lpProcessInformation[2] = pid;
	lpProcessInformation[3] = pid;
	return 1;
}

unsigned WaitForSingleObject(const int hHandle, const unsigned dwMilliseconds) {
	struct timespec start, now;
	clock_gettime(CLOCK_MONOTONIC, &start);
	for (;;) {
		pthread_mutex_lock(&lock);
		struct object *o = get(hHandle, 1);
		if (o != NULL) update(o);
		const int exited = o == NULL ? -1 : o->exited;
		pthread_mutex_unlock(&lock);
		if (exited == -1) return WAIT_FAILED;
		if (exited) return WAIT_OBJECT_0;
		clock_gettime(CLOCK_MONOTONIC, &now);
		const long long elapsed = (now.tv_sec - start.tv_sec) * 1000LL + (now.tv_nsec - start.tv_nsec) / 1000000;
		if (dwMilliseconds != INFINITE && elapsed >= dwMilliseconds) return WAIT_TIMEOUT;
		usleep(5000);
	}
}

int GetExitCodeProcess(const int hProcess, int *lpExitCode) {
	pthread_mutex_lock(&lock);
	struct object *o = get(hProcess, 1);
	if (o != NULL) {
		update(o);
		*lpExitCode = o->exited ? o->exitCode : STILL_ACTIVE;
	}
	pthread_mutex_unlock(&lock);
	return o != NULL;
}

/* Ends the process at once (SIGKILL); uExitCode becomes its exit code. */
int TerminateProcess(const int hProcess, const unsigned uExitCode) {
	pthread_mutex_lock(&lock);
	struct object *o = get(hProcess, 1);
	int res = 0;
	if (o != NULL) {
		update(o);
		if (!o->exited && kill(o->pid, SIGKILL) == 0) {
			for (int i = 0; i < MAX_OBJECTS; i++) {
				if (objects[i].kind != 1 || objects[i].pid != o->pid) continue;
				objects[i].killed = 1;
				objects[i].killCode = (int) uExitCode;
			}
			res = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return res;
}

int OpenProcess(const unsigned dwDesiredAccess, const int bInheritHandle, const int dwProcessId) {
	if (dwProcessId <= 0 || kill(dwProcessId, 0) != 0) return 0;
	return newProcessHandle(dwProcessId, 0);
}

int CloseHandle(const int hObject) {
	pthread_mutex_lock(&lock);
	struct object *o = get(hObject, 1);
	if (o == NULL) o = get(hObject, 2);
	if (o != NULL) {
		if (o->kind == 1) update(o);
		free(o->entries);
		o->kind = 0;
	}
	pthread_mutex_unlock(&lock);
	return o != NULL;
}

/* FILETIME values: creation as 100 ns intervals since 1601, kernel and user time as 100 ns durations. */
int GetProcessTimes(const int hProcess, long long *lpCreationTime, long long *lpExitTime, long long *lpKernelTime, long long *lpUserTime) {
	pthread_mutex_lock(&lock);
	struct object *o = get(hProcess, 1);
	const int pid = o == NULL ? 0 : o->pid;
	const unsigned long long startTicks = o == NULL ? 0 : o->startTicks;
	pthread_mutex_unlock(&lock);
	if (o == NULL) return 0;
	long long bootTime = 0;
	char line[256];
	FILE *file = fopen("/proc/stat", "r");
	if (file == NULL) return 0;
	while (fgets(line, sizeof(line), file) != NULL) {
		if (sscanf(line, "btime %lld", &bootTime) == 1) break;
	}
	fclose(file);
	const long long ticksPerSecond = sysconf(_SC_CLK_TCK);
	const long long unitsPerTick = 10000000LL / ticksPerSecond;
	unsigned long userTicks = 0, kernelTicks = 0;
	readStat(pid, NULL, NULL, NULL, NULL, &userTicks, &kernelTicks, NULL);
	*lpCreationTime = FILETIME_UNIX_EPOCH + bootTime * 10000000LL + (long long) startTicks * unitsPerTick;
	*lpExitTime = 0;
	*lpKernelTime = (long long) kernelTicks * unitsPerTick;
	*lpUserTime = (long long) userTicks * unitsPerTick;
	return 1;
}

int GetProcessId(const int process) {
	pthread_mutex_lock(&lock);
	struct object *o = get(process, 1);
	const int pid = o == NULL ? 0 : o->pid;
	pthread_mutex_unlock(&lock);
	return pid;
}

int GetCurrentProcessId(void) {
	return getpid();
}

/* Only processes (TH32CS_SNAPPROCESS) are taken, all of them, from /proc. */
int CreateToolhelp32Snapshot(const unsigned dwFlags, const int th32ProcessID) {
	if ((dwFlags & TH32CS_SNAPPROCESS) == 0) return INVALID_HANDLE_VALUE;
	DIR *dir = opendir("/proc");
	if (dir == NULL) return INVALID_HANDLE_VALUE;
	int count = 0, capacity = 256;
	struct entry *entries = malloc(capacity * sizeof(struct entry));
	for (struct dirent *d; (d = readdir(dir)) != NULL; ) {
		char *end;
		const long pid = strtol(d->d_name, &end, 10);
		if (*end != 0 || pid <= 0) continue;
		if (count == capacity) entries = realloc(entries, (capacity *= 2) * sizeof(struct entry));
		struct entry *e = &entries[count];
		e->pid = (int) pid;
		/* a process that ended meanwhile is left out */
		if (readStat(e->pid, e->name, &e->ppid, &e->threads, NULL, NULL, NULL, NULL)) count++;
	}
	closedir(dir);
	pthread_mutex_lock(&lock);
	const int index = allocate(2);
	if (index != -1) {
		objects[index].entries = entries;
		objects[index].count = count;
	}
	pthread_mutex_unlock(&lock);
	if (index == -1) free(entries);
	return index == -1 ? INVALID_HANDLE_VALUE : toHandle(index);
}

/* Fills the 32-bit PROCESSENTRY32: th32ProcessID at byte 8, th32ParentProcessID at 24, szExeFile at 36. */
static int nextProcess(const int hSnapshot, unsigned *lppe, const int first) {
	if (lppe[0] < PROCESSENTRY32_SIZE) return 0;
	pthread_mutex_lock(&lock);
	struct object *o = get(hSnapshot, 2);
	int res = 0;
	if (o != NULL) {
		if (first) o->next = 0;
		if (o->next < o->count) {
			const struct entry *e = &o->entries[o->next++];
			memset(lppe + 1, 0, PROCESSENTRY32_SIZE - 4);
			lppe[2] = e->pid;
			lppe[5] = e->threads;
			lppe[6] = e->ppid;
			lppe[7] = 8; /* pcPriClassBase: normal */
			strcpy((char *) lppe + 36, e->name);
			res = 1;
		}
	}
	pthread_mutex_unlock(&lock);
	return res;
}

int Process32First(const int hSnapshot, unsigned *lppe) {
	return nextProcess(hSnapshot, lppe, 1);
}

int Process32Next(const int hSnapshot, unsigned *lppe) {
	return nextProcess(hSnapshot, lppe, 0);
}

/*
 * This process's command line, its arguments joined by spaces, those with a space or tab in quotes.
 */
char *GetCommandLineA(void) {
	static char *commandLine = NULL;
	pthread_mutex_lock(&lock);
	if (commandLine == NULL) {
		char args[65536];
		size_t n = 0;
		FILE *file = fopen("/proc/self/cmdline", "r");
		if (file != NULL) {
			n = fread(args, 1, sizeof(args) - 1, file);
			fclose(file);
		}
		commandLine = malloc(3 * n + 1);
		if (commandLine != NULL) {
			char *out = commandLine;
			for (size_t start = 0; start < n; start += strlen(args + start) + 1) {
				const char *arg = args + start;
				const int quote = strpbrk(arg, " \t") != NULL;
				if (out != commandLine) *out++ = ' ';
				if (quote) *out++ = '"';
				strcpy(out, arg);
				out += strlen(arg);
				if (quote) *out++ = '"';
			}
			*out = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	return commandLine;
}

/* A NULL value removes the variable. */
int SetEnvironmentVariableA(const char *lpName, const char *lpValue) {
	return (lpValue == NULL ? unsetenv(lpName) : setenv(lpName, lpValue, 1)) == 0;
}

/*
 * LOCALE_SDECIMAL and LOCALE_STHOUSAND of the user's locale, which on Linux is the LC_NUMERIC of the
 * environment (LC_ALL, LC_NUMERIC, LANG); the C locale stands in when that one is not installed.
 * Returns the characters written including the NUL, the size needed when cchData is 0, or 0.
 */
int GetLocaleInfoA(const unsigned Locale, const unsigned LCType, char *lpLCData, const int cchData) {
	if (LCType != LOCALE_SDECIMAL && LCType != LOCALE_STHOUSAND) return 0;
	locale_t locale = newlocale(LC_NUMERIC_MASK, "", (locale_t) 0);
	if (locale == (locale_t) 0) locale = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0);
	const char *text = nl_langinfo_l(LCType == LOCALE_SDECIMAL ? RADIXCHAR : THOUSEP, locale);
	const int size = (int) strlen(text) + 1;
	int res = 0;
	if (cchData == 0) {
		res = size;
	} else if (size <= cchData) {
		memcpy(lpLCData, text, size);
		res = size;
	}
	freelocale(locale);
	return res;
}
