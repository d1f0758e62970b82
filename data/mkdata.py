#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources from the plain text forms beside it.

  tables.txt   pages, cells and commands (tables 0-4)    -> /dbmeta, /db, /dbgame
  content.txt  content tags, prices and profiles (5-12)  -> with tables.txt
  strings.txt  the string table, one line per id         -> /prisen /prisde /prises /prisfr /prisit
  sprites.txt  sprite sizes and colours                   -> /outfits, /images<N> (blank placeholders)
  check.txt    the strings the *787# report checks         -> /$check
  fonts, sounds, splash screens and /demo-mode.txt are written from the constants below.
Run from anywhere: python3 data/mkdata.py

Table form: `table <index> <name> <width>...` starts a table whose columns are signed big-endian
integers of 1, 2 or 4 bytes (the widths go to /dbmeta, where readPackedValue finds them);
`rows <n>` forces a row count; `<row>: <expr>...` gives a row (`+:` the next one), missing columns
and rows are 0; `define NAME = <expr>` names a value. Expressions are Python integers over the
defines and b4(b0, b1, b2, b3) (bytes, low first), cmd(condition, action, command) and
key(page, cell).
"""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
LANGS = ['en', 'de', 'es', 'fr', 'it']


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.split('#', 1)[0].rstrip() if not line.lstrip().startswith('"') else line.rstrip('\n')
            if line.strip():
                yield n, line


# ---- tables --------------------------------------------------------------------------------
def b4(b0, b1=0, b2=0, b3=0):
    return b0 | b1 << 8 | b2 << 16 | b3 << 24


def cmd(cond, action, command):
    return (cond & 255) | (action & 255) << 8 | command << 16


def key(page, cell):
    return page | cell << 16


def tables():
    env = {'b4': b4, 'cmd': cmd, 'key': key}
    tabs = {}
    cur = last = None
    for n, line in [x for name in ('tables.txt', 'content.txt') for x in lines(name)]:
        words = line.split()
        if words[0] == 'define':
            name, expr = line[len('define'):].split('=', 1)
            env[name.strip()] = eval(expr, env)
        elif words[0] == 'table':
            cur = tabs[int(words[1])] = {'widths': [int(w) for w in words[3:]], 'rows': {}, 'count': 0}
            last = -1
        elif words[0] == 'rows':
            cur['count'] = int(words[1])
        else:
            row, values = line.split(':', 1)
            last = last + 1 if row.strip() == '+' else eval(row, env)
            vals = [eval(v, env) for v in split_exprs(values)]
            if len(vals) > len(cur['widths']):
                raise SystemExit('tables.txt:%d: %d values for %d columns' % (n, len(vals), len(cur['widths'])))
            cur['rows'][last] = vals
    meta, db = bytearray(b'\0\0\0'), bytearray(b'\0\0\0\0')
    count = max(tabs) + 1
    meta += bytes([count, 0])
    blobs = []
    for t in range(count):
        tab = tabs.get(t, {'widths': [1], 'rows': {}, 'count': 0})
        nrows = max([tab['count']] + [r + 1 for r in tab['rows']])
        blob = bytearray()
        for r in range(nrows):
            vals = tab['rows'].get(r, [])
            for c, w in enumerate(tab['widths']):
                v = vals[c] if c < len(vals) else 0
                lo, hi = -(1 << (8 * w - 1)), (1 << (8 * w)) - 1
                if not lo <= v <= hi:
                    raise SystemExit('table %d row %d col %d: %d does not fit %d bytes' % (t, r, c, v, w))
                blob += (v & ((1 << (8 * w)) - 1)).to_bytes(w, 'big')
        meta += bytes([len(tab['widths'])] + tab['widths']) + struct.pack('>H', nrows)
        blobs.append(blob)
    meta += bytes(count)  # every table is loaded at start
    for blob in blobs:
        db += struct.pack('>H', len(blob)) + blob
    write('dbmeta', meta)
    write('db', db)
    write('dbgame', b'\0\0\0\0')


def split_exprs(text):
    """Splits on spaces outside brackets."""
    out, depth, cur = [], 0, ''
    for ch in text.strip() + ' ':
        if ch in '([':
            depth += 1
        elif ch in ')]':
            depth -= 1
        if ch == ' ' and depth == 0:
            if cur:
                out.append(cur)
            cur = ''
        else:
            cur += ch
    return out


# ---- strings -------------------------------------------------------------------------------
def strings():
    text = {lang: {} for lang in LANGS}
    for n, line in lines('strings.txt'):
        m = re.match(r'(\d+)(?:\.(\w\w))?:\s?(.*)$', line)
        if not m:
            raise SystemExit('strings.txt:%d: expected "id: text" or "id.de: text"' % n)
        ident, lang, s = int(m.group(1)), m.group(2), m.group(3)
        for l in ([lang] if lang else LANGS):
            if lang or ident not in text[l]:
                text[l][ident] = s
    for lang in LANGS:
        ids = sorted(text[lang])
        out = bytearray(b'\0\0\0') + struct.pack('>H', len(ids))
        for i in ids:
            utf = text[lang][i].encode('utf-8')  # modified UTF-8 equals UTF-8 for these texts
            out += struct.pack('>HHH', i, len(utf) + 2, len(utf)) + utf
        write('pris' + lang, out)


# ---- sprites: blank placeholders -----------------------------------------------------------
def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sprites():
    size = {}
    for n, line in lines('sprites.txt'):
        ident, w, h, colour = line.split()
        size[int(ident)] = (int(w), int(h), int(colour, 16))
    count = 102
    colours = sorted(set(c for _, _, c in size.values()) | {0x808080})
    out = bytearray(b'\0\0\0') + struct.pack('>H', count)
    out += b''.join(struct.pack('>BH', 0, i) for i in range(count))
    out += struct.pack('>H', count) + b'\0'
    for i in range(count):
        w, h, c = size.get(i, (16, 16, 0x808080))
        # palette, anchor TOP|LEFT, part duration 1, no offset, cell size, image-drawn; no parts, one image
        out += struct.pack('>HBBbbBBB', colours.index(c), 20, 1, 0, 0, w, h, 0) + b'\0' + struct.pack('>HH', 1, i)
        write('images%d' % i, b'\0' * 5 + struct.pack('>HH', w, h) + bytes(w * h))
    out += struct.pack('>H', len(colours))
    for c in colours:
        out += struct.pack('>H', 1) + c.to_bytes(3, 'big')
    write('outfits', out)
    write('splash-thq.png', png(176, 204, (255, 255, 255)))
    write('splash-uni.png', png(176, 204, (255, 255, 255)))


# ---- fonts: the three fonts as system fonts ------------------------------------------------
# info: type 0 system, style (face 0x60 | style 7 | size 0x18), RGB, spacing, y offset
FONTS = [(0x08, 0x000000), (0x01, 0x006AA6), (0x01, 0xFFFFFF)]


def fonts():
    out = bytearray(b'\0\0\0\x01') + b'\0\0' + struct.pack('>hh', 0, 0) + bytes(len(LANGS))
    out += bytes([len(FONTS)])
    for style, rgb in FONTS:
        info = bytes([0, style]) + rgb.to_bytes(3, 'big') + b'\0\0'
        out += b'\0\0' + struct.pack('>h', len(info)) + info
    write('fnt', out)


# ---- sounds: a short MIDI file each ---------------------------------------------------------
MUSIC = {0}


def midi(note, length):
    track = bytes([0, 0x90, note, 100]) + bytes([length, 0x80, note, 0]) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def sounds():
    out = bytearray(b'\0\0\0') + bytes([54])
    for i in range(54):
        data = midi(48 + i % 36, 96 if i in MUSIC else 24)
        out += bytes([1, 1 if i in MUSIC else 0, 1 if i in MUSIC else 0, 0xFF]) + struct.pack('>H', len(data)) + data
    write('audio', out)


# ---- the string check records for the *787# report ----------------------------------------
def check():
    tests = {}
    for n, line in lines('check.txt'):
        head, ids = line.split(':', 1)
        kind, rule, font, alt = [int(w) for w in head.split()]
        for word in ids.split():
            a, _, b = word.partition('-')
            for i in range(int(a), int(b or a) + 1):
                tests.setdefault(i, []).append(bytes([kind, rule, font] + ([alt] if kind else [])))
    out = bytearray()
    for i in sorted(tests):
        out += struct.pack('>hb', i, len(tests[i])) + b''.join(tests[i])
    write('$check', out + struct.pack('>h', -1))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    tables()
    strings()
    sprites()
    fonts()
    sounds()
    check()
    write('demo-mode.txt', b'DemoModeEnabled=FALSE\n')
