#!/usr/bin/env python3
"""Media host stand-in: the outside servers that the screens' track URLs name (remote files, podcast feeds,
a SHOUTCAST live stream) can't be had, so this one small server plays their part, on 127.0.0.1:8765 only.

  /tracks/*, /feeds/*.xml      files from stubs/media/, with their content types (feeds are RSS 2.0)
  /live                        an endless audio stream (WAV, 8 kHz, 8-bit, mono): one broadcast that all
                               listeners share, looping the clips of stubs/media/station/ in real time
  /7.html                      the SHOUTCAST v1 status of /live, computed from the server's own state:
                               CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE

Start it with `python3 stubs/media_host.py` (Python 3 standard library only); Ctrl-C stops it.
"""
import glob
import os
import struct
import threading
import time
import wave
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HOST, PORT, MAX_LISTENERS = '127.0.0.1', 8765, 32
MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'media')

# The station: the clips (all in one format) back to back as one PCM loop; a song's title is its file name.
songs, pcm = [], b''
for path in sorted(glob.glob(os.path.join(MEDIA, 'station', '*.wav'))):
    with wave.open(path) as clip:
        rate, width, channels = clip.getframerate(), clip.getsampwidth(), clip.getnchannels()
        songs.append((len(pcm), os.path.basename(path)[:-4].replace('_', ' ')))
        pcm += clip.readframes(clip.getnframes())
byte_rate = rate * width * channels
on_air = time.time()
lock = threading.Lock()
listeners, peak, addresses = 0, 0, set()


def position():
    """Where the broadcast is now, in bytes into the loop."""
    pos = int((time.time() - on_air) * byte_rate) % len(pcm)
    return pos - pos % (width * channels)


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=MEDIA, **kwargs)

    def do_GET(self):
        if self.path == '/live':
            self.stream()
        elif self.path == '/7.html':
            self.status()
        else:
            super().do_GET()

    def status(self):
        pos = position()
        with lock:
            fields = [listeners, 1, peak, MAX_LISTENERS, len(addresses), byte_rate * 8 // 1000,
                      [title for start, title in songs if start <= pos][-1]]
        body = ('<html><body>%s</body></html>' % ','.join(map(str, fields))).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/html')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        global listeners, peak
        with lock:
            full = listeners >= MAX_LISTENERS
            if not full:
                listeners += 1
                peak = max(peak, listeners)
                addresses.add(self.client_address[0])
        if full:
            self.send_error(503, 'Server full')
            return
        try:
            self.send_response(200)
            self.send_header('Content-Type', 'audio/x-wav')
            self.send_header('icy-name', 'Media host live')
            self.send_header('icy-br', str(byte_rate * 8 // 1000))
            self.end_headers()
            # A WAV header with unbounded sizes, then the broadcast from where it is now.
            self.wfile.write(struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 0xFFFFFFFF, b'WAVE', b'fmt ', 16, 1,
                                         channels, rate, byte_rate, width * channels, width * 8, b'data', 0xFFFFFFFF))
            sent = position()
            while True:
                time.sleep(0.25)
                now = position()
                self.wfile.write(pcm[sent:now] if now >= sent else pcm[sent:] + pcm[:now])
                sent = now
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                listeners -= 1


if __name__ == '__main__':
    print('Media host on http://%s:%d/ serving %s' % (HOST, PORT, MEDIA))
    ThreadingHTTPServer((HOST, PORT), Handler).serve_forever()
