/*
 * Stand-in for the FFmpeg library libXBFXFfmpeg: its entry function runs Debian's ffmpeg
 * program with the given argv and returns its exit status.
 */
#include <fcntl.h>
#include <sys/wait.h>
#include <unistd.h>

int ffmpeg_exec(int argc, char **argv)
{
    int status;
    pid_t pid = fork();
    if (pid < 0) {
        return -1;
    }
    if (pid == 0) {
        // stdin from /dev/null, stdout to stderr, so the caller's streams stay untouched
        int devnull = open("/dev/null", O_RDONLY | O_CLOEXEC);
        dup2(devnull, 0);
        dup2(2, 1);
        execvp("ffmpeg", argv);
        _exit(127);
    }
    if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status)) {
        return -1;
    }
    return WEXITSTATUS(status);
}
