/*
 * Stand-in for the native library flacdium_usb_probe (UsbIsoPlayer, UsbInterfaceProbe). The real
 * one drives a USB DAC through usbfs; this one reads the device's descriptors from the connection's
 * descriptor (as usbfs gives them), checks what it is asked to claim against them, reads the FLAC
 * it is given (a path, or a stream descriptor when the path is empty), checks its STREAMINFO, and
 * then takes the rest of the stream on its own thread at the source's PCM byte rate, counting the
 * bytes it took. Nothing is sent anywhere.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* A stream whose header has not come in this long is refused. */
#define HEADER_WAIT_MS 3000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t player;
static int running;           /* a player thread exists and has not been joined */
static volatile int stopping; /* nativeStop asked the thread to end */
static volatile int ended;    /* the thread reached the end of its input */
static volatile long long taken;
static int input = -1, input_is_file, rate, bits, channels, alt, endpoint;

static void sleep_ms(long ms) {
  struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
  nanosleep(&t, NULL);
}

/*
 * Reads up to n bytes. A stream kept in a regular file (Robolectric's pipe) has no end of stream:
 * at its current end this waits for the writer until wait_ms runs out or the player stops.
 */
static ssize_t read_some(int fd, unsigned char *buf, size_t n, int file_ends, long wait_ms) {
  for (long waited = 0;; waited += 10) {
    ssize_t got = read(fd, buf, n);
    if (got > 0 || got < 0 || file_ends || waited >= wait_ms || stopping) return got;
    sleep_ms(10);
  }
}

/* usbfs gives the device's descriptors when its node is read from the start. */
static int read_descriptors(int fd, unsigned char *buf, int size) {
  int n = (int) pread(fd, buf, size, 0);
  return n < 0 ? -1 : n;
}

/* Alternate settings of interface iface, or, with alt_setting >= 0, whether that alt has endpoint ep. */
static int find_interface(const unsigned char *d, int n, int iface, int alt_setting, int ep) {
  int count = 0, in_alt = 0;
  for (int at = 0; at + 2 <= n && d[at] > 0; at += d[at]) {
    if (d[at + 1] == 0x04 && at + 4 <= n) {
      in_alt = d[at + 2] == iface && (alt_setting < 0 || d[at + 3] == alt_setting);
      if (in_alt) count++;
    } else if (d[at + 1] == 0x05 && at + 3 <= n && in_alt && alt_setting >= 0 && d[at + 2] == ep) {
      return 1;
    }
  }
  return alt_setting < 0 ? count : 0;
}

static void *play(void *unused) {
  (void) unused;
  long per_10ms = (long) rate * channels * (bits / 8) / 100;
  static unsigned char buf[1 << 16];
  if (per_10ms < 1) per_10ms = 1;
  if (per_10ms > (long) sizeof buf) per_10ms = sizeof buf;
  while (!stopping) {
    ssize_t got = read_some(input, buf, per_10ms, input_is_file, 10);
    if (got < 0 && errno == EINTR) continue;
    if (got < 0 || (got == 0 && input_is_file)) break;
    taken += got;
    sleep_ms(10);
  }
  ended = !stopping;
  return NULL;
}

static jstring say(JNIEnv *env, const char *text) { return (*env)->NewStringUTF(env, text); }

static void stop_player(void) {
  if (running) {
    stopping = 1;
    pthread_join(player, NULL);
    running = 0;
  }
  if (input >= 0) close(input);
  input = -1;
}

JNIEXPORT jstring JNICALL Java_expo_modules_flacdiumusbaudio_UsbIsoPlayer_nativeStart(
    JNIEnv *env, jobject self, jint fd, jstring flac_path, jint ac_interface, jint as_interface,
    jint alt_setting, jint clock_id, jint iso_endpoint, jint iso_max_packet, jint iso_interval,
    jint feedback_endpoint, jint sample_rate, jint bits_per_sample, jint subslot_size, jint channel_count,
    jint stream_fd) {
  (void) self; (void) ac_interface; (void) clock_id; (void) iso_interval; (void) feedback_endpoint; (void) subslot_size;
  char text[256];
  unsigned char d[4096], head[42];
  pthread_mutex_lock(&lock);
  stop_player();
  int n = read_descriptors(fd, d, sizeof d);
  if (n < 0) {
    snprintf(text, sizeof text, "error:device-unreadable(fd=%d)", fd);
    goto done;
  }
  if (!find_interface(d, n, as_interface, alt_setting, iso_endpoint)) {
    snprintf(text, sizeof text, "error:no-endpoint(iface=%d alt=%d ep=0x%02x)", as_interface, alt_setting, iso_endpoint);
    goto done;
  }
  const char *path = (*env)->GetStringUTFChars(env, flac_path, NULL);
  input_is_file = path[0] != 0;
  input = input_is_file ? open(path, O_RDONLY) : dup(stream_fd);
  (*env)->ReleaseStringUTFChars(env, flac_path, path);
  if (input < 0) {
    snprintf(text, sizeof text, "error:input-unreadable(%s)", strerror(errno));
    goto done;
  }
  struct stat st;
  /* A real pipe ends when its writer closes it. */
  int ends = input_is_file || (fstat(input, &st) == 0 && !S_ISREG(st.st_mode));
  int have = 0;
  stopping = 0;
  taken = 0;
  for (ssize_t got = 1; have < 42 && got > 0; have += got > 0 ? got : 0)
    got = read_some(input, head + have, 42 - have, ends, HEADER_WAIT_MS);
  if (have < 42 || memcmp(head, "fLaC", 4) != 0 || (head[4] & 0x7F) != 0) {
    snprintf(text, sizeof text, "error:not-flac(read %d bytes)", have);
    stop_player();
    goto done;
  }
  int file_rate = head[18] << 12 | head[19] << 4 | head[20] >> 4;
  int file_channels = (head[20] >> 1 & 7) + 1, file_bits = ((head[20] & 1) << 4 | head[21] >> 4) + 1;
  if (file_rate != sample_rate || file_bits != bits_per_sample || file_channels != channel_count) {
    snprintf(text, sizeof text, "error:format-mismatch(flac %d/%d/%d, asked %d/%d/%d)",
             file_rate, file_bits, file_channels, sample_rate, bits_per_sample, channel_count);
    stop_player();
    goto done;
  }
  input_is_file = ends;
  rate = sample_rate, bits = bits_per_sample, channels = channel_count, alt = alt_setting, endpoint = iso_endpoint;
  taken = have;
  ended = 0;
  if (pthread_create(&player, NULL, play, NULL) != 0) {
    snprintf(text, sizeof text, "error:thread-failed");
    stop_player();
    goto done;
  }
  running = 1;
  snprintf(text, sizeof text, "started rate=%d bps=%d ch=%d iface=%d alt=%d ep=0x%02x maxPacket=%d",
           rate, bits, channels, as_interface, alt, endpoint, iso_max_packet);
done:
  pthread_mutex_unlock(&lock);
  return say(env, text);
}

JNIEXPORT void JNICALL Java_expo_modules_flacdiumusbaudio_UsbIsoPlayer_nativeStop(JNIEnv *env, jobject self) {
  (void) env; (void) self;
  pthread_mutex_lock(&lock);
  stop_player();
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_expo_modules_flacdiumusbaudio_UsbIsoPlayer_nativeGetState(JNIEnv *env, jobject self) {
  (void) self;
  char text[160];
  pthread_mutex_lock(&lock);
  const char *state = !running ? "stopped" : ended ? "finished" : "playing";
  snprintf(text, sizeof text, "%s bytes=%lld rate=%d bps=%d ch=%d alt=%d ep=0x%02x", state, taken, rate, bits, channels, alt, endpoint);
  pthread_mutex_unlock(&lock);
  return say(env, text);
}

JNIEXPORT jstring JNICALL Java_expo_modules_flacdiumusbaudio_UsbInterfaceProbe_nativeProbeClaim(
    JNIEnv *env, jobject self, jint fd, jint interface_number) {
  (void) self;
  char text[96];
  unsigned char d[4096];
  int n = read_descriptors(fd, d, sizeof d);
  int alts = n < 0 ? 0 : find_interface(d, n, interface_number, -1, 0);
  if (n < 0) snprintf(text, sizeof text, "error:device-unreadable(fd=%d)", fd);
  else if (alts == 0) snprintf(text, sizeof text, "error:no-interface(%d)", interface_number);
  else snprintf(text, sizeof text, "claimed iface=%d alts=%d", interface_number, alts);
  return say(env, text);
}
