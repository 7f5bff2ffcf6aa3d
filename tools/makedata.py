#!/usr/bin/env python3
# Builds every game data file under src/main/resources from the readable tables at the top
# of this file.  Standard library only.  Run from the repo root:  python3 tools/makedata.py
#
# Formats (see the readers): readShort/readInt big-endian; map blocks run-length packed as
# [count 1..255, value] pairs behind little-endian u16 sizes (TileMap); messages UTF-8.
# The art is placeholder: flat coloured boxes, one colour per image, no drawn pictures.
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ============================================================ texts (/msg1.bin) ==========
# 2 ending scroll and 6 help are drawn by drawTextPage: lines end with a newline.
# 3/4/5 are split by DataLoader on %Q (3) or %Q/%N (4, 5).  10.. are script lines shown by
# TextBox: %N new line, %P page, %C<d> colour, %T<d>name. speaker label.
MESSAGES = {
    2: "長沙一役\n黃忠、關羽兩員虎將\n並肩殺入曹營\n曹將敗走，前營盡破\n曹軍退出荊州南境\n\n"
       "劉備親迎二將於營門\n三軍歡聲震天\n百姓簞食壺漿\n以迎王師\n\n是夜\n軍中大擺慶功宴\n"
       "黃忠舉杯笑道：\n「老夫寶刀未老！」\n關羽撫髯不語\n只是微微一笑\n\n然而天下未定\n"
       "北方曹操虎視眈眈\n江東孫權擁兵自重\n兩位將軍的征途\n才剛剛開始……\n\n"
       "－ 全劇終 －\n感謝您的遊玩",
    3: "烈焰%Q箭雨%Q落石%Q天雷%Q",                       # skill names 0..3
    4: "第一名%N第二名%N第三名%N第四名%N第五名%N",       # ranking rows
    5: "第一關 城外%N第二關 敵營%N終章 凱旋%N番外 側營%N",  # stage titles (column 1)
    6: "【操作說明】\n方向鍵或２４６８：移動\n５鍵或確定鍵：攻擊\n　（放開按鍵時出招）\n"
       "連續命中可打出連擊\n１鍵：舉起／放下木箱\n０鍵：集氣攻擊\n　（氣力滿時才能使用）\n"
       "７鍵或９鍵：開啟計策列\n　左右選擇，５鍵施放\n３鍵或＃鍵：取消\n＊鍵或左軟鍵：選單\n"
       "【道具】\n肉包：回復生命\n草鞋：一時加快腳步\n護符：一時刀槍不入\n美酒：一時力量提升\n"
       "兵書：力量永久提升\n令旗：施放計策所需\n【計策】\n烈焰、箭雨、落石、天雷\n"
       "消耗令旗，攻擊畫面內\n所有敵軍",
    10: "%T4傳令兵.將軍，曹軍前營就在前方！%P主公有令：%C2破營者重賞%C0！",
    11: "%T2曹兵.有敵人殺來了！%N快擺開陣勢！",
    12: "%T2曹兵.對方太強了……%N快去請援軍！",
    13: "%T2曹將.可惡……%N全軍撤退！",
    14: "%T4傳令兵.前方便是曹軍大營。%P小心%C2弓兵%C0的冷箭！",
    15: "%T4劉備.兩位將軍辛苦了！%P曹軍已退出荊州南境。",
    16: "%T4劉備.傳令三軍，%N今夜犒賞將士！",
    17: "%T2曹將.聽說劉備麾下%N有員猛將……",
    18: "%T2曹兵.報！敵軍殺過來了！",
}

# ============================================================ /misc.dat ==================
# Level table rows: L (real row), title (1-based msg-5 field, 0 none), map, back map, spawn
# list, start col, start row, facing, talk at start, save offer, finished3.  The game
# reads the start cell in 16 px cells: (2, 5) is on the floor.
# Title 0 on the played rows: the title box waits on TextBox.isFinished (licence check).
STAGE1 = (1, 0, 1, 0, 1, 2, 5, 1, 1, 0, 0)
LEVELS = {
    0: (0, 0, 1, 0, 3, 3, 5, 1, 5, 0, 0),    # title / pre-title scene, talk 5
    1: STAGE1,                               # stage 1 (exit region -> 2)
    2: (2, 0, 2, 0, 2, 2, 5, 1, 3, 1, 0),    # stage 2, save offered on entry
    3: (3, 0, 1, 0, 4, 2, 5, 1, 0, 1, 0),    # epilogue camp (after stage clear, save offered)
    4: (4, 4, 2, 0, 2, 2, 5, 1, 0, 0, 0),    # side camp: stage-title box (stage-1 pocket gate)
    51: (51, 0, 1, 0, 1, 2, 5, 1, 1, 0, 0),  # character select: 黃忠
    61: (61, 0, 1, 0, 1, 2, 5, 1, 1, 0, 0),  # character select: 關羽
}
LEVEL_ROWS = 62                              # rows without an entry redirect to stage 1

# Exit regions: level, x1, y1, x2, y2 (16 px cells, inclusive), target row.
REGIONS = [
    (1, 45, 4, 48, 12, 2),     # stage 1 east gate -> stage 2
    (1, 38, 0, 40, 3, 4),      # stage 1 pocket (top wall, after the wave) -> side camp
    (51, 45, 4, 48, 12, 2),
    (61, 45, 4, 48, 12, 2),
]

# Actor stats rows: hp, attack, exp, score, cooldown, box (l, t, r, b), slots as
# (kind-or-combo, spawn dx, top, reach, height, projectile key, damage bonus).
# Reach and height are negative: the code builds the box from x+reach..x (facing left)
# or x..x-reach (facing right), and y+top+height..y+top.
ACTORS = {
    1: ('黃忠', 120, 8, 0, 0, 0, (-10, -36, 10, 0),
        [(3, 0, 0, -34, -36, 0, 0), (1, 0, 0, -40, -36, 0, 4), (0, -4, 22, -16, -10, 1, 6)]),
    2: ('關羽', 140, 9, 0, 0, 0, (-10, -36, 10, 0),
        [(3, 0, 0, -34, -36, 0, 0), (1, 0, 0, -40, -36, 0, 4), (0, -4, 22, -16, -10, 0, 6)]),
    3: ('曹兵', 30, 4, 5, 300, 15, (-10, -36, 10, 0), [(2, 0, 0, -30, -36, 0, 0)]),
    4: ('弓兵', 24, 3, 5, 300, 25, (-10, -36, 10, 0), [(5, -6, 22, -16, -10, 1, 2)]),
    5: ('曹將', 160, 7, 20, 2000, 12, (-12, -40, 12, 0),
        [(3, 0, 0, -36, -40, 0, 0), (4, 0, 0, -30, -40, 12, 4)]),
    6: ('稻草人', 90, 1, 320, 0, 100, (-10, -36, 10, 0), [(1, 0, 0, -10, -10, 0, 0)]),
    7: ('糧車', 90, 1, 0, 30000, 100, (-14, -24, 14, 0), [(1, 0, 0, -10, -10, 0, 0)]),
    8: ('曹將', 120, 10, 40, 5000, 10, (-12, -40, 12, 0),          # after AI op 17 (phase 2)
        [(3, 0, 0, -36, -40, 0, 0), (4, 0, 0, -30, -40, 12, 4)]),
}

# Items: type (1 heal, 2 speed, 3 invincible, 4 attack buff, 5 attack up, else flag), value, ACT.
ITEMS = [(6, 1, 30), (1, 40, 31), (2, 2, 32), (3, 0, 33), (4, 5, 34), (5, 2, 35), (6, 1, 30)]
BOXES = [(0, 0, 0, 0), (-12, -88, 12, 40)]      # box table (flag 0x10: the NPC, spans the floor)
SKILLS = [(1, 10), (2, 12), (3, 15), (4, 20)]   # cost in 令旗, damage
EXTRA_LIVES = [20000, 40000, 60000, 80000, 100000, 150000, 200000, 300000, 400000, 500000]
# Level rows: exp to next level, +max hp, +attack, +gauge max, +combo.  Row 1 also gives the
# gauge max and combo (charge steps) at spawn; character select applies rows 1..4.
# Level-up, "+1 UP" (EXTRA_LIVES) and attack-up (item 5) show a message that waits on the
# text box, so without the licence they stop play: all the main path's kills stay below row
# 1's 300 exp and 20000 score; only the stage-2 pocket dummies (稻草人, 糧車) and the stage-1
# pocket item reach them.
LEVEL_UP = [(0, 0, 0, 0, 0), (300, 0, 0, 10, 3), (150, 20, 2, 2, 0), (250, 20, 2, 2, 1),
            (30000, 20, 3, 2, 0)]

# ============================================================ /maps.dat ===================
# Record: id, type, col, row (16 px cells; signed offsets in lists > 60), direction,
# ACT, life/respawn, AI period, AI script, speed, talk, drop %, drop item, flags.
# Flags: 1 player, 2 enemy, 4 blocker, 8 item, 0x10 box table, 0x20 wave trigger,
# 0x40 carryable, 0x800 death script, 0x1000 contact script.
def hero(col, row):
    return [(1, 1, col, row, 1, 1, 0, 0, 0, 4, 0, 0, 0, 0x0001),
            (2, 2, col, row, 1, 2, 0, 0, 0, 4, 0, 0, 0, 0x0001)]
def soldier(pri, col, row, ai=1):
    return (pri, 3, col, row, 0, 3, 0, 1, ai, 3, 0, 50, 6, 0x0002)
def archer(pri, col, row, drop, ai=2):
    return (pri, 4, col, row, 0, 4, 0, 1, ai, 1, 0, 30, drop, 0x0002)
def item(n, col, row):
    return (80, n, col, row, 0, ITEMS[n][2], 0, 0, 0, 0, 0, 0, 0, 0x0008)

LISTS = {
    0: [],
    1: hero(3, 9) + [soldier(10, 20, 8), soldier(11, 22, 10),
        (90, 0, 12, 9, 0, 20, 0, 0, 16, 1, 0, 0, 0, 0x0040),      # crate (carry with 1)
        item(1, 14, 10), item(6, 16, 8), item(2, 30, 9), item(6, 34, 10),
        item(3, 38, 8), item(4, 40, 10),
        item(5, 36, 3),                                           # attack up, in the pocket
        (0, 1, 24, 8, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x0020)],       # wave trigger -> list 61
    2: hero(3, 9) + [archer(12, 16, 7, 1), archer(13, 36, 7, 6, 6),
        soldier(14, 20, 10), soldier(15, 30, 8, 5), soldier(16, 12, 7, 8),
        (40, 0, 5, 4, 0, 20, 0, 1, 9, 0, 0, 0, 0, 0x0010),        # raft (AI 9), carries riders
        (45, 3, 40, 4, 0, 3, 0, 1, 11, 3, 0, 50, 1, 0x0002),      # officer (AI 11): 2nd form
        (50, 5, 42, 9, 0, 5, 0, 1, 3, 3, 2, 0, 0, 0x0802),        # 曹將, death -> talk 2
        (30, 6, 25, 3, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0x0002),        # pocket: exp dummy
        (31, 7, 30, 3, 0, 8, 0, 1, 10, 2, 0, 0, 0, 0x0002),       # pocket: score dummy, escapes
        item(6, 10, 9), item(1, 34, 8)],
    3: hero(6, 9) + [soldier(10, 12, 8, 0), soldier(11, 13, 10, 0)],
    4: hero(3, 9) + [(20, 1, 14, 9, 0, 6, 0, 0, 0, 0, 4, 0, 0, 0x1010)],   # 劉備, contact -> talk 4
    61: [(100, 3, 7, 7, 0, 3, 0, 1, 1, 3, 0, 50, 6, 0x0002),
         (101, 3, -7, 10, 1, 3, 0, 1, 1, 3, 0, 0, 0, 0x0002)],
}
LIST_COUNT = 62

# ============================================================ maps (/pak) =================
# 32 px tiles: 1 wall, 2 floor, 3 pillar, 4 pocket floor, 5 gate floor.  Walls and pillars
# block (collision = 1 on their 2x2 cells).
MAPS = {
    1: (1, ["111111111111111111111111",
            "111111111111111111441111",
            "222222222222222222222255",
            "222222222232222222222255",
            "222222222222222232222255",
            "222222222222222222222255"]),
    2: (2, ["111111111111111111111111",
            "111111111111444411111111",
            "222222222222222222222222",
            "222223222222222222222222",
            "222222222222222222232222",
            "222222222222222222222222"]),
}
BLOCKING = '13'
TILE_COLORS = {1: {1: (107, 74, 43), 2: (143, 174, 90), 3: (85, 85, 85), 4: (176, 160, 96),
                   5: (192, 144, 64)},
               2: {1: (80, 88, 96), 2: (154, 138, 112), 3: (48, 48, 48), 4: (160, 144, 112),
                   5: (192, 144, 64)}}

# ============================================================ /talks.dat ==================
# Ops: ('msg', n) 10, ('wait', ms) 12, ('stage', row, mode) 31, ('save',) 32, ('ending',) 39,
# ('emote', actor, n) 70, ('kills', n, talk) 81, ('timer', ticks) 82, ('end',) 32767.
# No op 11 (text-box wait).
TALKS = {
    0: [('end',)],
    1: [('emote', 1, 1), ('emote', 2, 1), ('msg', 10), ('wait', 3500), ('msg', 11),
        ('wait', 2000), ('emote', 1, 0), ('emote', 2, 0), ('kills', 3, 6), ('end',)],
    2: [('msg', 13), ('wait', 2000), ('stage', 3, 1), ('end',)],        # stage clear
    3: [('timer', 600), ('msg', 14), ('wait', 2500), ('end',)],     # 40 s until the cart escapes
    4: [('msg', 15), ('wait', 3000), ('msg', 16), ('wait', 3000), ('ending',), ('end',)],
    5: [('msg', 17), ('wait', 2000), ('msg', 18), ('wait', 2000), ('end',)],   # pre-title
    6: [('kills', 0, 0), ('msg', 12), ('end',)],                       # after 3 kills
}

# ============================================================ /AI.dat =====================
# ('chase', reach, nearX, nearY, pct) 11, ('face', reach, 0, pct) 12 (back-away with keep 0:
# only turns to the player), ('patrol', span) 21, ('box', hw, hh, pct, slot) 41 (slot 1-based,
# 0 random), ('end',) 127.  Reach/span in 16 px cells, box half-sizes in pixels.
# ('goto', script) 2, ('back', reach, keep, pct) 12, ('flee', hp%, pct) 13, ('rush', reach) 14,
# ('escape', pct) 15 (once the talk timer, op 82, runs out), ('look', hp%, ACT) 16,
# ('phase', hp%, stats, ACT, script, flags, stun) 17, ('minion', hp%, its life) 18,
# ('updown', span) 22, ('path', dx, dy, n) 31 + ('walk',) 32, ('shoot', pct, slot) 35,
# ('raft', w, h, dx, dy, n) 36 + ('ride',) 37 (cells; px per tick; ticks), ('counter', hw, hh,
# pct, slot) 42 (once after each hit taken).
AI = {
    0: [('end',)],
    1: [('chase', 12, 2, 1, 100)] * 3 + [('face', 4, 0, 100), ('box', 40, 24, 70, 1), ('end',)],  # soldier
    2: [('patrol', 4)] * 3 + [('face', 6, 0, 100), ('box', 90, 24, 60, 1), ('end',)],        # archer
    3: [('rush', 6)] + [('chase', 16, 2, 1, 100)] * 2 + [('face', 4, 0, 100), ('box', 44, 24, 60, 0),
        ('counter', 44, 24, 100, 1), ('end',)],                        # 曹將
    4: [('minion', 100, 3), ('goto', 7)],                              # officer's 2nd form: a crate
    5: [('flee', 40, 100)] + [('chase', 12, 2, 1, 100)] * 3 + [('face', 4, 0, 100),
        ('box', 40, 24, 70, 1), ('end',)],                             # soldier who runs away
    6: [('back', 5, 3, 100)] + [('updown', 2)] * 2 + [('shoot', 30, 1), ('end',)],  # archer
    7: [('chase', 16, 2, 1, 100)] * 2 + [('face', 4, 0, 100), ('box', 44, 24, 70, 0), ('end',)],
    8: [('path', 3, 0, 15), ('walk',), ('path', -3, 0, 15), ('walk',), ('goto', 1)],  # scout
    9: [('raft', 3, 2, 2, 0, 40), ('ride',), ('raft', 3, 2, -2, 0, 40), ('ride',), ('end',)],
    10: [('escape', 100), ('end',)],                    # cart: leaves when the talk timer ends
    11: [('chase', 12, 2, 1, 100)] * 2 + [('face', 4, 0, 100), ('box', 40, 24, 70, 1),
         ('look', 80, 9), ('phase', 40, 8, 10, 4, 2, 1), ('end',)],     # officer, two forms
    16: [('end',)],                                     # dropped crate (spawnCarryable aiScript 16)
}
AI_COUNT = 17

# ============================================================ images ======================
GOLD, GREEN, BLUE, TEAL, NAVY = (217, 165, 32), (46, 139, 87), (74, 111, 165), (60, 150, 160), (48, 56, 128)
# Actor sheets: image id -> (cell w, cell h, colour, carrying).  Cells: idle, walk1, walk2,
# hurt / down, windup, strike, cast.
SHEETS = {40: (24, 40, GOLD, 0), 41: (24, 40, GREEN, 0), 42: (24, 40, BLUE, 0),
          43: (24, 40, TEAL, 0), 44: (28, 44, NAVY, 0), 55: (24, 40, (224, 224, 224), 0),
          56: (20, 36, (200, 176, 96), 0), 57: (28, 24, (139, 90, 43), 0),
          47: (24, 52, GOLD, 1), 48: (24, 52, GREEN, 1), 58: (28, 44, (150, 40, 120), 0),
          59: (28, 44, (176, 24, 24), 0)}
ACTOR_ACTS = {1: 40, 2: 41, 3: 42, 4: 43, 5: 44, 6: 55, 7: 56, 8: 57, 9: 58, 10: 59, 21: 47, 22: 48}

# ============================================================ builders ====================
def be16(v):
    return struct.pack('>H', v & 0xFFFF)

def s8(v):
    return bytes([v & 0xFF])

def chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))

class Pic:
    """An indexed-colour picture; index 0 is transparent."""
    def __init__(self, w, h):
        self.w, self.h, self.pal, self.px = w, h, [(0, 0, 0, 0)], bytearray(w * h)

    def rect(self, x, y, w, h, col):
        col = tuple(col) + (255,) * (4 - len(col))
        if col not in self.pal:
            self.pal.append(col)
        i = self.pal.index(col)
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.px[yy * self.w + xx] = i
        return self

    def box(self, x, y, w, h, col, edge=None):
        self.rect(x, y, w, h, edge or shade(col, 0.5))
        return self.rect(x + 1, y + 1, w - 2, h - 2, col)

    def frame(self, x, y, w, h, col, t=1):
        for r in ((x, y, w, t), (x, y + h - t, w, t), (x, y, t, h), (x + w - t, y, t, h)):
            self.rect(*r, col)
        return self

    def png(self):
        rows = b''.join(b'\0' + bytes(self.px[y * self.w:(y + 1) * self.w]) for y in range(self.h))
        alpha = bytes(c[3] for c in self.pal)
        while alpha and alpha[-1] == 255:
            alpha = alpha[:-1]
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', b''.join(bytes(c[:3]) for c in self.pal))
                + (chunk(b'tRNS', alpha) if alpha else b'')
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def shade(c, f):
    return tuple(min(255, int(v * f)) for v in c[:3])

def mix(c, d, t):
    return tuple(int(a + (b - a) * t) for a, b in zip(c[:3], d[:3]))

def flat(w, h, col, edge=None):
    return Pic(w, h).box(0, 0, w, h, col, edge)

GLYPHS = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111',
          '3': '111001111001111', '4': '101101111001001', '5': '111100111001111',
          '6': '111100111101111', '7': '111001001001001', '8': '111101111101111',
          '9': '111101111001111', 'x': '000101010101000', 'L': '100100100100111'}

def digits(chars, cw, ch, scale, col):
    p = Pic(cw * len(chars), ch)
    ox, oy = (cw - 3 * scale) // 2, (ch - 5 * scale) // 2
    for pass_, c in ((0, (0, 0, 0)), (1, col)):
        for n, g in enumerate(chars):
            for k, bit in enumerate(GLYPHS[g]):
                if bit == '1':
                    x, y = n * cw + ox + (k % 3) * scale, oy + (k // 3) * scale
                    if pass_ == 0:
                        p.rect(x - 1, y - 1, scale + 2, scale + 2, c)
                    else:
                        p.rect(x, y, scale, scale, c)
    return p

def strip(cells, w, h, fn):
    p = Pic(w * cells, h)
    for i in range(cells):
        fn(p, i * w, i)
    return p

def actor_sheet(w, h, col, carrying):
    p, dark, metal = Pic(w * 4, h * 2), shade(col, 0.45), (200, 200, 210)
    top = 12 if carrying else 0
    variants = [col, mix(col, (255, 255, 255), 0.2), shade(col, 0.8), mix(col, (255, 0, 0), 0.5),
                None, col, col, mix(col, (255, 255, 255), 0.5)]
    for n, c in enumerate(variants):
        x0, y0 = (n % 4) * w, (n // 4) * h
        if carrying:
            p.box(x0 + 1, y0, w - 2, top, (160, 112, 58))
        if c is None:                                   # down: lying low
            p.box(x0 + 1, y0 + h - h // 3, w - 2, h // 3, shade(col, 0.7))
            continue
        p.box(x0 + 2, y0 + top + 1, w - 4, h - top - 1, c, dark)
        p.rect(x0 + 3, y0 + top + 4, 3, 6, dark)        # front mark (sheet faces left)
        if n == 5:
            p.rect(x0 + w - 7, y0 + top + 3, 3, (h - top) // 2, metal)   # weapon raised
        if n == 6:
            p.rect(x0, y0 + top + (h - top) // 2, w // 2 + 2, 3, metal)  # weapon thrust
    return p

def ui_images():
    im = {}
    im[1] = flat(120, 32, (128, 32, 32)).frame(0, 0, 120, 32, GOLD, 2)
    def wipe(p, x, i):                                  # transition 12/13: 0 small .. 4 full
        s = 8 + 6 * i
        p.rect(x + (32 - s) // 2, (32 - s) // 2, s, s, (0, 0, 0))
    im[2] = strip(5, 32, 32, wipe)
    im[6] = flat(112, 28, (96, 0, 0)).frame(0, 0, 112, 28, (255, 64, 64), 2)
    im[7] = flat(112, 28, (32, 96, 0)).frame(0, 0, 112, 28, (255, 255, 0), 2)
    im[8] = flat(112, 28, (32, 32, 96)).frame(0, 0, 112, 28, (255, 255, 255), 2)
    im[10] = flat(96, 24, (96, 64, 0)).frame(0, 0, 96, 24, (255, 255, 0), 2)
    im[11] = digits('0123456789', 7, 8, 1, (255, 255, 255))
    im[12] = digits('0123456789', 13, 14, 2, (255, 224, 0))
    im[13] = digits('0123456789xL', 7, 8, 1, (160, 255, 160))
    im[14] = Pic(8, 8).rect(1, 2, 6, 4, (160, 64, 0))
    im[15] = Pic(36, 36).rect(0, 0, 36, 36, (107, 62, 30)).rect(2, 2, 32, 32, (255, 248, 207))
    im[16] = flat(24, 12, (64, 96, 128))
    im[17] = flat(16, 16, (255, 128, 0))
    im[18] = strip(2, 18, 22, lambda p, x, i: p.box(x, 0, 18, 22, (GOLD, GREEN)[i]))
    im[19] = flat(44, 22, (128, 48, 32))
    im[20] = flat(24, 16, (255, 224, 64))
    im[21] = flat(40, 12, (255, 160, 32))
    skill_cols = [(224, 64, 32), (139, 90, 43), (120, 120, 120), (240, 224, 64)]
    im[22] = strip(4, 24, 24, lambda p, x, i: p.box(x, 0, 24, 24, skill_cols[i]))
    im[23] = Pic(34, 34).frame(0, 0, 34, 34, (255, 255, 255), 2)
    im[24] = Pic(96, 7).rect(0, 0, 96, 7, (48, 48, 48)).rect(0, 0, 4, 7, (200, 200, 200)).rect(92, 0, 4, 7, (200, 200, 200))
    im[25] = Pic(96, 6).rect(0, 0, 96, 6, (48, 48, 48)).rect(0, 0, 4, 6, (200, 200, 200)).rect(92, 0, 4, 6, (200, 200, 200))
    im[26] = flat(12, 8, (255, 128, 32))
    im[27] = flat(12, 8, (255, 255, 96))
    im[28] = flat(12, 8, (96, 192, 255))
    im[31] = flat(30, 17, (255, 224, 0))
    im[32] = flat(30, 17, (255, 224, 0))
    im[33] = strip(2, 16, 12, lambda p, x, i: p.frame(x, 0, 16, 12, (0, 255, 255) if i else (0, 128, 128)))
    im[34] = flat(15, 14, (255, 255, 255), (0, 0, 0))
    im[35] = digits('1234', 7, 10, 1, (255, 0, 0))
    im[85] = Pic(3, 24).rect(0, 0, 1, 24, (200, 200, 200)).rect(1, 0, 1, 24, (150, 150, 150)).rect(2, 0, 1, 24, (255, 255, 255))
    im[87] = Pic(24, 16).rect(2, 4, 20, 8, (0, 0, 0, 110))
    im[89] = strip(5, 16, 16, lambda p, x, i: p.frame(x + 6 - i, 6 - i, 4 + 2 * i, 4 + 2 * i, (255, 255, 160)))
    im[91] = strip(2, 32, 32, lambda p, x, i: p.rect(x, 0, 32, 32, (255, 64, 0, 50 + 30 * i)))
    im[94] = strip(3, 32, 32, lambda p, x, i: p.rect(x, 0, 32, 32, (255, 255, 255, 40 + 50 * i)))
    im[111] = flat(48, 40, (48, 64, 160))
    im[112] = flat(48, 40, (48, 140, 64))
    im[113] = flat(64, 20, (112, 48, 144))
    im[114] = flat(80, 14, (144, 32, 32))
    im[115] = flat(100, 10, (112, 112, 112))
    im[116] = flat(144, 32, (176, 24, 40)).frame(0, 0, 144, 32, GOLD, 2)
    menu = Pic(96, 7 * 16)                              # 7 title-menu rows; row k has k+1 marks
    for k in range(7):
        menu.box(0, k * 16, 96, 16, (58, 42, 26) if k % 2 else (74, 54, 34), (24, 16, 8))
        for j in range(k + 1):
            menu.rect(8 + j * 6, k * 16 + 5, 3, 6, (255, 224, 64))
    im[121] = menu
    im[122] = Pic(96, 16).rect(4, 7, 88, 2, (255, 0, 0))
    im[123] = Pic(32, 66).rect(0, 0, 32, 4, GOLD).rect(0, 62, 32, 4, GOLD)
    im[124] = Pic(90, 30).rect(0, 0, 90, 10, (200, 64, 64)).rect(0, 10, 90, 10, (64, 200, 64)).rect(0, 20, 90, 10, (64, 64, 200))
    # images used by ACT frames
    for n, (w, h, col, carrying) in SHEETS.items():
        im[n] = actor_sheet(w, h, col, carrying)
    im[45] = flat(24, 20, (160, 112, 58))
    item_cols = [(220, 32, 32), (255, 176, 176), (120, 200, 255), (255, 240, 80), (255, 150, 40), (150, 60, 200)]
    im[46] = strip(6, 16, 16, lambda p, x, i: p.box(x + 2, 2, 12, 14, item_cols[i]))
    proj = [(139, 90, 43), (64, 224, 255), (224, 64, 224)]
    im[50] = strip(3, 16, 8, lambda p, x, i: p.box(x, 2, 16, 4, proj[i]))
    fx = [(255, 255, 200), (255, 140, 0), (80, 255, 80), (255, 230, 0)]
    im[51] = strip(4, 16, 16, lambda p, x, i: p.box(x + 3, 3, 10, 10, fx[i]))
    im[52] = strip(3, 16, 16, lambda p, x, i: p.box(x + (6, 2, 2)[i], (0, 10, 2)[i], (4, 12, 12)[i],
                                                    (16, 6, 12)[i], ((150, 150, 150), (200, 200, 200), (90, 90, 90))[i]))
    im[53] = Pic(40, 48).box(4, 0, 8, 48, (255, 255, 80)).box(16, 32, 24, 16, (255, 255, 255))
    aura = [(210, 180, 140), (160, 200, 255), (255, 255, 255), (255, 80, 80)]
    im[54] = strip(4, 16, 16, lambda p, x, i: (p.box(x + 4, 4, 8, 8, aura[i]) if i < 2 else p.frame(x + 1, 1, 14, 14, aura[i])))
    return im

# ============================================================ /ACT.bin ====================
def op(code, *args):
    return bytes([code, 0]) + bytes(a & 0xFF for a in args)

def fr(img, x, y, w, h, dx, dy, hold, flags=()):
    return (op(3, img, w, h) + op(7, x, y, w, h) + op(6, dx, dy)
            + b''.join(op(f) for f in flags) + op(5, hold) + op(0x7f))

LOOP, ONCE = op(0x77), op(0x71)

def rows_of(even, odd=None):
    """22 row scripts: even rows as given, odd rows mirrored (0x15) unless given."""
    out = []
    for y in range(22):
        s = even.get(y & ~1, even[0])
        out.append(odd.get(y, op(0x15) + s) if odd is not None else (s if y % 2 == 0 else op(0x15) + s))
    return out

def actor_act(img, hero=False):
    w, h = SHEETS[img][:2]
    cell = {'idle': 0, 'walk1': 1, 'walk2': 2, 'hurt': 3, 'down': 4, 'windup': 5, 'strike': 6, 'cast': 7}
    def F(name, hold, flags=()):
        n = cell[name]
        return fr(img, (n % 4) * w, (n // 4) * h, w, h, -(w // 2), -h, hold, flags)
    hit = lambda a, b, c: F('windup', a) + F('strike', b, [0x1f]) + F('idle', c) + ONCE
    # The hero's first two combo steps end two ticks after the hit, so the next press still
    # finds the 6-tick combo timer (attackTimer) running; the third step is the slower finisher.
    quick = F('windup', 0) + F('strike', 0, [0x1f]) + ONCE
    return rows_of({0: F('idle', 5) + LOOP, 2: F('walk1', 2) + F('walk2', 2) + LOOP,
                    4: F('hurt', 3) + ONCE, 6: F('hurt', 1) + F('down', 4) + ONCE,
                    8: F('hurt', 2) + F('down', 8) + ONCE,
                    10: quick if hero else hit(1, 2, 1), 12: quick if hero else hit(1, 2, 1),
                    14: hit(2, 3, 1),
                    16: F('cast', 1) + F('strike', 2, [0x1f]) + F('cast', 3) + ONCE,
                    18: hit(1, 3, 1), 20: F('windup', 2) + F('strike', 1, [0x1f]) + ONCE})

def fx_act(img, x, y, w, h, hold, end, rows=None):
    s = fr(img, x, y, w, h, -(w // 2), -(h // 2), hold) + end
    return rows_of({0: s}) if rows is None else rows

def build_act():
    acts = {a: actor_act(img, a in (1, 2, 21, 22)) for a, img in ACTOR_ACTS.items()}
    crate = fr(45, 0, 0, 24, 20, -12, -20, 5)
    acts[20] = rows_of({0: crate + LOOP}, {y: crate + LOOP for y in range(22) if y not in (8, 9)})
    acts[20][8] = acts[20][9] = crate + ONCE
    for n, (kind, value, act) in enumerate(ITEMS):
        if act not in acts:
            i = ITEMS[n][0] if ITEMS[n][0] <= 5 else 0
            k = [0, 1, 2, 3, 4, 5][i]
            idle = fr(46, k * 16, 0, 16, 16, -8, -16, 4) + fr(46, k * 16, 0, 16, 16, -8, -18, 4) + LOOP
            acts[act] = [idle] * 22
            acts[act][1] = fr(46, k * 16, 0, 16, 16, -8, -16, 2) + ONCE
    for a, cell in {61: 0, 62: 0, 73: 0, 63: 2, 64: 2, 65: 2, 69: 2, 74: 2, 66: 1, 67: 1, 70: 1}.items():
        acts[a] = fx_act(50, cell * 16, 0, 16, 8, 1, LOOP)
    drop = fr(52, 0, 0, 16, 16, -8, -8, 1) + LOOP
    acts[68] = rows_of({0: drop}, {1: drop})
    acts[68][2] = fr(52, 16, 0, 16, 16, -8, -8, 2) + ONCE
    acts[71] = fx_act(52, 32, 0, 16, 16, 1, LOOP)
    acts[72] = rows_of({0: fr(53, 0, 0, 16, 48, -8, -48, 6) + ONCE}, {1: fr(53, 16, 32, 24, 16, -12, -16, 4) + ONCE})
    acts[75] = fx_act(54, 48, 0, 16, 16, 3, ONCE)
    acts[81] = fx_act(51, 0, 0, 16, 16, 1, ONCE)
    acts[82] = fx_act(51, 32, 0, 16, 16, 3, ONCE)
    acts[83] = fx_act(51, 48, 0, 16, 16, 2, ONCE)
    acts[84] = fx_act(54, 48, 0, 16, 16, 2, LOOP)
    acts[85] = fx_act(54, 0, 0, 16, 16, 4, ONCE)
    acts[86] = rows_of({0: fr(54, 16, 0, 16, 16, -8, -8, 1) + LOOP}, {1: fr(54, 32, 0, 16, 16, -8, -8, 4) + ONCE})
    acts[87] = fx_act(54, 0, 0, 16, 16, 2, ONCE)
    acts[88] = fx_act(51, 16, 0, 16, 16, 1, ONCE)
    acts[89] = fx_act(54, 32, 0, 16, 16, 3, ONCE)
    default = fx_act(54, 0, 0, 16, 16, 1, ONCE)          # ids nothing asks for
    count = 90
    body, index, seen = b'', [], {}
    for a in range(count):
        rows = acts.get(a, default)
        key = tuple(rows)
        if key not in seen:
            table, scripts, off = [], b'', 44
            uniq = {}
            for s in rows:
                if s not in uniq:
                    uniq[s] = off + len(scripts)
                    scripts += s
                table.append(uniq[s])
            seen[key] = len(body)
            body += b''.join(be16(t) for t in table) + scripts
        index.append(seen[key])
    return be16(count) + b''.join(be16(i) for i in index) + body

# ============================================================ other files =================
def build_msg():
    n = max(MESSAGES) + 2                                # pointers incl. the end sentinel
    texts = [MESSAGES.get(k, '').encode('utf-8') for k in range(n - 1)]
    ptr, body = [], b''
    for t in texts:
        ptr.append(len(body))
        body += t
    ptr.append(len(body))
    return be16(n) + b''.join(be16(p) for p in ptr) + body

def section(count, records):
    return b'\0\0' + bytes([count]) + b''.join(records)

def build_misc():
    levels = [LEVELS.get(r, STAGE1) for r in range(LEVEL_ROWS)]
    stats = []
    for r in range(max(ACTORS) + 1):
        if r not in ACTORS:
            stats.append(b'\0\0' + bytes(37))
            continue
        name, hp, atk, exp, score, cool, bx, slots = ACTORS[r]
        rec = struct.pack('>hhhh', hp, atk, exp, score) + bytes([cool, 0, 0]) + b''.join(s8(v) for v in bx)
        rec += bytes([len(slots)])
        pad = slots + [(0, 0, 0, 0, 0, 0, 0)] * (3 - len(slots))
        rec += b''.join(s8(s[5]) for s in pad) + b''.join(s8(s[6]) for s in pad)
        rec += b''.join(s8(v) for s in pad for v in s[:5])
        stats.append(b'\0\0' + rec)
    parts = [
        section(LEVEL_ROWS, [be16(1) + b''.join(s8(v) for v in row) for row in levels]),
        section(len(REGIONS), [be16(5) + b''.join(s8(v) for v in r) for r in REGIONS]),
        section(len(stats) - 1, stats),
        section(len(ITEMS), [be16(0x14) + bytes(i) for i in ITEMS]),
        section(len(BOXES) - 1, [b'\0\0' + b''.join(s8(v) for v in b) for b in BOXES]),
        section(0, [b'\0\0' + b''.join(struct.pack('>hh', c, d) for c, d in SKILLS)]),
        section(0, [b'\0\0' + b''.join(struct.pack('>i', v) for v in EXTRA_LIVES)]),
        section(len(LEVEL_UP), [b'\0\0' + struct.pack('>5h', *r) for r in LEVEL_UP]),
    ]
    slots = [2, 4, 6, 8, 12, 14, 16, 18]                 # header shorts holding section offsets
    header, body, pos = bytearray(20), b'', 20
    for slot, part in zip(slots, parts):
        header[slot:slot + 2] = be16(pos)
        body += part
        pos += len(part)
    return bytes(header) + body

def build_records(count, lists, encode):
    table, body = [], b''
    base = 2 * count
    empty = None
    for n in range(count):
        if n in lists:
            table.append(base + len(body))
            body += encode(lists[n])
        else:
            table.append(None)
    first = table[0]
    return b''.join(be16(t if t is not None else first) for t in table) + body

def build_maps_dat():
    enc = lambda recs: b''.join(b'\0\0' + bytes(v & 0xFF for v in r[:13]) + be16(r[13]) for r in recs) + be16(0x7FFF)
    return build_records(LIST_COUNT, LISTS, enc)

def build_talks():
    def enc(ops):
        b = b''
        for o in ops:
            k = o[0]
            if k == 'msg':   b += be16(10) + bytes([0, o[1]])
            if k == 'wait':  b += be16(12) + be16(o[1])
            if k == 'stage': b += be16(31) + bytes([o[1], o[2]])
            if k == 'save':  b += be16(32)
            if k == 'ending': b += be16(39)
            if k == 'emote': b += be16(70) + bytes([o[1], o[2]])
            if k == 'kills': b += be16(81) + bytes([o[1], o[2]])
            if k == 'timer': b += be16(82) + be16(o[1])
            if k == 'end':   b += be16(32767)
        return b
    return build_records(max(TALKS) + 1, TALKS, enc)

def build_ai():
    def enc(ops):
        b = b''
        for o in ops:
            code = {'goto': 2, 'chase': 11, 'face': 12, 'back': 12, 'flee': 13, 'rush': 14,
                    'escape': 15, 'look': 16, 'phase': 17, 'minion': 18, 'patrol': 21, 'updown': 22,
                    'path': 31, 'walk': 32, 'shoot': 35, 'raft': 36, 'ride': 37, 'box': 41,
                    'counter': 42, 'end': 127}[o[0]]
            b += op(code, *o[1:]) if code != 36 else op(code, *o[1:5]) + be16(o[5])
        return b
    table = build_records(AI_COUNT, AI, enc)
    return table

def rle(data):
    out, i = bytearray(), 0
    while i < len(data):
        j = i
        while j < len(data) and data[j] == data[i] and j - i < 255:
            j += 1
        out += bytes([j - i, data[i]])
        i = j
    return bytes(out)

def build_map(tileset, rows):
    h, w = len(rows), len(rows[0])
    cells = bytearray(h * w)                            # (2h rows) x (2w cells) at 2 bits
    for cy in range(2 * h):
        for cx in range(2 * w):
            if rows[cy // 2][cx // 2] in BLOCKING:
                cells[cy * w // 2 + cx // 4] |= 1 << (6 - 2 * (cx % 4))
    tiles = bytes(int(c) for r in rows for c in r)
    out = bytes([0, tileset, 0, w, h, 32, 0, 0])
    for raw in (bytes(cells), tiles):
        packed = rle(raw)
        out += struct.pack('<HH', len(raw), len(packed)) + packed
    return out

def build_map_bin():
    entries = [build_map(*MAPS[n]) for n in sorted(MAPS)]
    offs, pos = [0], 0                                  # entry 0 (never loaded) = entry 1
    for e in entries:
        offs.append(pos)
        pos += len(e)
    return be16(len(offs)) + b''.join(be16(o) for o in offs) + b''.join(entries)

def build_til(colors):
    table, body = [0xFFFF] * 128, b''
    for tid, col in sorted(colors.items()):
        png = flat(32, 32, col).png()
        table[tid] = len(body)
        body += be16(len(png)) + png
    return b''.join(be16(t) for t in table) + body

def build_image_bin(rain_png):
    # 128 entries, big-endian. Only entry 85 has bytes here (an indexed PNG, the one
    # getTintedImage reads); getImage loads the others, all below 127, from /image/<n>.png.
    table = [0] * 86 + [len(rain_png)] * 42
    return be16(128) + b''.join(be16(t) for t in table) + rain_png

def silent_wav(ms=100, rate=8000):
    n = rate * ms // 1000
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + b'\x80' * n)

def main():
    files = {}
    images = ui_images()
    for n, pic in images.items():
        files['image/%d.png' % n] = pic.png()
    files['image.bin'] = build_image_bin(images[85].png())
    files['misc.dat'] = build_misc()
    files['msg1.bin'] = build_msg()
    files['ACT.bin'] = build_act()
    files['AI.dat'] = build_ai()
    files['talks.dat'] = build_talks()
    files['maps.dat'] = build_maps_dat()
    files['pak/map.bin'] = build_map_bin()
    for t, cols in TILE_COLORS.items():
        files['pak/%d.til' % t] = build_til(cols)
    files['mnsywm.png'] = flat(16, 16, (96, 96, 96)).png()
    for n in (0, 1, 3, 4, 10, 16, 19):
        files['snd/%d.wav' % n] = silent_wav()
    for name, data in sorted(files.items()):
        path = os.path.join(ROOT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
    print('%d files, %d bytes under %s' % (len(files), sum(map(len, files.values())), os.path.normpath(ROOT)))

if __name__ == '__main__':
    main()
