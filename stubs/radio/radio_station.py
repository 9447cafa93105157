#!/usr/bin/env python3
"""Stand-in for an internet radio station (a Shoutcast v1 style server), for the app's live streams,
remote files and .m3u playlists. Standard library only; it listens on 127.0.0.1.

    python3 stubs/radio/radio_station.py <port> <files-dir>

It serves:
  /stream        the MP3 files of <files-dir> in an endless loop, paced at their bitrate; every
                 listener hears the same broadcast; at most MAX_LISTENERS at once
  /7.html        the status page, from the station's own state:
                 current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title
  /playlist.m3u  an .m3u naming http://127.0.0.1:<port>/files/<name> for each file of <files-dir>
  /files/<name>  the plain files of <files-dir>
"""

import http.server
import mimetypes
import os
import sys
import threading
import time
import urllib.parse

MAX_LISTENERS = 32
CHUNK_SECONDS = 0.5

# Layer III bitrates in kbit/s by the frame header's bitrate index
MPEG1_BITRATES = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320]
MPEG2_BITRATES = [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]


def read_mp3(path):
    """Returns (audio frames without the ID3 tags, bitrate in kbit/s, title)."""
    with open(path, 'rb') as f:
        data = f.read()
    title = os.path.splitext(os.path.basename(path))[0]
    start, end = 0, len(data)
    if data[:3] == b'ID3':
        start = 10 + ((data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9])
        pos = 10
        while pos + 10 <= start and data[pos:pos + 4] != b'\0\0\0\0':
            size = int.from_bytes(data[pos + 4:pos + 8], 'big')
            if data[3] == 4:
                size = (data[pos + 4] << 21) | (data[pos + 5] << 14) | (data[pos + 6] << 7) | data[pos + 7]
            if data[pos:pos + 4] == b'TIT2':
                encoding, text = data[pos + 10], data[pos + 11:pos + 10 + size]
                codec = ['latin-1', 'utf-16', 'utf-16-be', 'utf-8'][encoding]
                title = text.decode(codec).rstrip('\0')
            pos += 10 + size
    if data[-128:-125] == b'TAG':
        end -= 128
    bitrate = 0
    for i in range(start, end - 3):
        if data[i] == 0xFF and data[i + 1] & 0xE0 == 0xE0:
            table = MPEG1_BITRATES if (data[i + 1] >> 3) & 3 == 3 else MPEG2_BITRATES
            bitrate = table[data[i + 2] >> 4]
            break
    return data[start:end], bitrate, title


class Station:
    """Broadcasts the files one after another, paced at their bitrate, to every listener."""

    def __init__(self, folder):
        self.files = [os.path.join(folder, name) for name in sorted(os.listdir(folder))
                      if name.lower().endswith('.mp3')]
        self.changed = threading.Condition()
        self.chunk, self.sequence = b'', 0
        self.bitrate, self.title = 0, ''
        self.listeners = {}  # a listener's id -> its address
        self.peak = 0

    def broadcast(self):
        while True:
            for path in self.files:
                audio, bitrate, title = read_mp3(path)
                with self.changed:
                    self.bitrate, self.title = bitrate, title
                bytes_per_second = bitrate * 1000 // 8
                size = int(bytes_per_second * CHUNK_SECONDS)
                started = time.monotonic()
                for offset in range(0, len(audio), size):
                    with self.changed:
                        self.chunk, self.sequence = audio[offset:offset + size], self.sequence + 1
                        self.changed.notify_all()
                    time.sleep(max(0, started + (offset + size) / bytes_per_second - time.monotonic()))

    def join(self, listener, address):
        with self.changed:
            if len(self.listeners) >= MAX_LISTENERS:
                return False
            self.listeners[listener] = address
            self.peak = max(self.peak, len(self.listeners))
            return True

    def leave(self, listener):
        with self.changed:
            del self.listeners[listener]

    def next_chunk(self, sequence):
        with self.changed:
            self.changed.wait_for(lambda: self.sequence != sequence)
            return self.chunk, self.sequence

    def status_page(self):
        with self.changed:
            figures = [len(self.listeners), 1, self.peak, MAX_LISTENERS,
                       len(set(self.listeners.values())), self.bitrate, self.title]
        return '<html><body>%s</body></html>' % ','.join(str(figure) for figure in figures)


class Handler(http.server.BaseHTTPRequestHandler):

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        station, folder = self.server.station, self.server.folder
        name = urllib.parse.unquote(self.path[7:])
        if self.path == '/stream':
            listener = object()
            if not station.join(listener, self.client_address[0]):
                self.send_error(503, 'Server full')
                return
            try:
                self.send_response(200)
                self.send_header('Content-Type', 'audio/mpeg')
                self.end_headers()
                sequence = station.sequence
                while True:
                    chunk, sequence = station.next_chunk(sequence)
                    self.wfile.write(chunk)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                station.leave(listener)
        elif self.path == '/7.html':
            self.send(station.status_page().encode('utf-8'), 'text/html; charset=utf-8')
        elif self.path == '/playlist.m3u':
            lines = ['http://127.0.0.1:%d/files/%s' % (self.server.server_port, urllib.parse.quote(file))
                     for file in sorted(os.listdir(folder)) if os.path.isfile(os.path.join(folder, file))]
            self.send(('\n'.join(lines) + '\n').encode('utf-8'), 'audio/x-mpegurl')
        elif self.path.startswith('/files/') and name in os.listdir(folder):
            path = os.path.join(folder, name)
            with open(path, 'rb') as f:
                self.send(f.read(), mimetypes.guess_type(path)[0] or 'application/octet-stream')
        else:
            self.send_error(404)


def main():
    if len(sys.argv) != 3:
        sys.exit('usage: radio_station.py <port> <files-dir>')
    server = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    server.daemon_threads = True
    server.folder = sys.argv[2]
    server.station = Station(server.folder)
    if not server.station.files:
        sys.exit('no .mp3 files in ' + server.folder)
    threading.Thread(target=server.station.broadcast, daemon=True).start()
    print('radio station on http://127.0.0.1:%d/ (stream, 7.html, playlist.m3u, files/)' % server.server_port,
          flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
