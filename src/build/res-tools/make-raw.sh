#!/usr/bin/env bash
# Makes the generated files of src/main/res/raw: the watermark picture, the demo video and the
# CA certificates for RTMPS. Needs python3, ffmpeg (apt-get install -y ffmpeg) and ca-certificates.
set -euo pipefail
cd "$(dirname "$0")/../../main/res/raw"

# watermark.png: 160x64, a dark grey box in a white frame (plain RGBA PNG written by hand)
python3 - <<'PY'
import struct, zlib
w, h, frame = 160, 64, 4
rows = []
for y in range(h):
    row = bytearray([0])  # filter: none
    for x in range(w):
        edge = x < frame or y < frame or x >= w - frame or y >= h - frame
        row += bytes((255, 255, 255, 255)) if edge else bytes((48, 48, 48, 200))
    rows.append(bytes(row))
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
      + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b'')
open('watermark.png', 'wb').write(png)
PY

# videoplayback.mp4: 2 s of solid blue, 320x180 at 25 fps (H.264) with a silent AAC track
ffmpeg -v error -y -f lavfi -i color=c=0x1565C0:s=320x180:r=25:d=2 \
       -f lavfi -i anullsrc=r=44100:cl=stereo -t 2 \
       -c:v libx264 -pix_fmt yuv420p -profile:v baseline -c:a aac -b:a 64k \
       -movflags +faststart -shortest videoplayback.mp4

# digi_cert.pem: the DigiCert roots that RTMPS servers (Facebook Live) chain to
certs=/usr/share/ca-certificates/mozilla
cat "$certs/DigiCert_Global_Root_CA.crt" "$certs/DigiCert_Global_Root_G2.crt" \
    "$certs/DigiCert_High_Assurance_EV_Root_CA.crt" > digi_cert.pem
