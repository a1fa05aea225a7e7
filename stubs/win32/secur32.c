/*
 * Stand-in for the Windows secur32.dll, built on Linux as libsecur32.so for the tests.
 * Only GetUserNameExA, and of its formats only NameDisplay: the user's full name, taken from
 * the first field of the GECOS entry in the password database.
 * Build: gcc -shared -fPIC -o libsecur32.so secur32.c
 */
#include <pwd.h>
#include <string.h>
#include <unistd.h>

#define NAME_DISPLAY 3

/*
 * On entry *nSize is the size of lpNameBuffer. On success the name and a NUL are written, *nSize
 * is the name's length and 1 is returned. If the buffer is too small *nSize is the size needed.
 * Returns 0 when the user has no display name.
 */
int GetUserNameExA(const int NameFormat, char *lpNameBuffer, unsigned *nSize) {
	if (NameFormat != NAME_DISPLAY) return 0;
	const struct passwd *user = getpwuid(getuid());
	if (user == NULL || user->pw_gecos == NULL) return 0;
	const size_t length = strcspn(user->pw_gecos, ",");
	if (length == 0) return 0;
	if (*nSize < length + 1) {
		*nSize = (unsigned) length + 1;
		return 0;
	}
	memcpy(lpNameBuffer, user->pw_gecos, length);
	lpNameBuffer[length] = 0;
	*nSize = (unsigned) length;
	return 1;
}
