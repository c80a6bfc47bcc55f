#!/usr/bin/env python3
"""Stand-in for the paired PC (the DataOS desktop program), for runs and tests on this machine.

Not the real program: a small working replacement for what the app asks of it (see README). It
serves a media folder (search, Range streams, ffprobe, subtitles beside a video, versions, an
ffmpeg compat stream), writes uploads into an inbox folder, keeps tasks in memory and does their
work for real (duplicate scan, index, backup copy, ffmpeg media jobs whose results join the
versions). It prints its pairing code and the QR payload {"code","url"} when it starts.

    python3 stubs/pc_stub.py PORT MEDIA_DIR INBOX_DIR [STATE_DIR] [--code CODE]
"""
import base64
import hashlib
import hmac
import json
import os
import random
import re
import secrets
import shutil
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SECRET = secrets.token_bytes(32)
PC_NAME = "DataOS-PC (stand-in)"
APP_VERSION = "1.0.0-stub"
VIDEO_EXT = {".mp4", ".mkv", ".mov", ".webm", ".avi", ".ts", ".m4v"}
AUDIO_EXT = {".mp3", ".m4a", ".aac", ".wav", ".flac", ".ogg", ".opus"}
SUB_EXT = {".srt", ".ass", ".ssa", ".vtt"}

lock = threading.RLock()
device_tokens = set()
assets = {}      # id -> {"path", "parent" (id of the original, or None), "kind"}
tasks = {}       # id -> dict
uploads = {}     # ticket -> target dir
next_task = [1]
next_command = [1]


def b64(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


def file_token(asset_id):
    """Three base64url parts; the middle one is JSON with the asset id and iat (epoch seconds)."""
    head = b64(b'{"alg":"HS256","typ":"JWT"}')
    body = b64(json.dumps({"aid": asset_id, "iat": int(time.time())}).encode())
    sig = b64(hmac.new(SECRET, (head + "." + body).encode(), hashlib.sha256).digest())
    return head + "." + body + "." + sig


def token_asset(token):
    """The asset id a file token of ours was issued for, or None."""
    try:
        head, body, sig = token.split(".")
        want = b64(hmac.new(SECRET, (head + "." + body).encode(), hashlib.sha256).digest())
        if not hmac.compare_digest(want, sig):
            return None
        return json.loads(base64.urlsafe_b64decode(body + "=" * (-len(body) % 4)))["aid"]
    except Exception:
        return None


def kind_of(path):
    ext = os.path.splitext(path)[1].lower()
    return "video" if ext in VIDEO_EXT else "audio" if ext in AUDIO_EXT else "image" if ext in {
        ".jpg", ".jpeg", ".png", ".gif", ".webp"} else "document"


def index_media():
    """(Re)reads the media folder; ids stay stable for paths already known."""
    with lock:
        known = {a["path"]: i for i, a in assets.items()}
        for root, dirs, files in os.walk(MEDIA):
            dirs[:] = sorted(d for d in dirs if not d.startswith("."))
            for f in sorted(files):
                p = os.path.join(root, f)
                if os.path.splitext(f)[1].lower() in SUB_EXT or p in known:
                    continue
                new_id = max(assets, default=0) + 1
                assets[new_id] = {"path": p, "parent": None, "kind": kind_of(p)}
                known[p] = new_id
        for i in [i for i, a in assets.items() if not os.path.exists(a["path"])]:
            del assets[i]


def card(aid):
    a = assets[aid]
    st = os.stat(a["path"])
    return {"id": aid, "fileName": os.path.basename(a["path"]), "assetType": a["kind"], "size": st.st_size,
            "modifiedAt": time.strftime("%Y-%m-%d %H:%M", time.localtime(st.st_mtime)),
            "path": a["path"], "requestUrl": "/api/mobile/media/%d/stream?token=%s" % (aid, file_token(aid))}


def original_of(aid):
    return assets[aid]["parent"] or aid


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


# ---------- tasks ----------

def new_task(ttype, label, work, asset_id=None):
    with lock:
        tid = next_task[0]
        next_task[0] += 1
        t = {"id": tid, "type": ttype, "typeLabel": label, "status": "queued", "progress": 0, "processed": 0,
             "total": 0, "error": None, "result": None, "cancel": False, "pause": False, "assetId": asset_id,
             "at": time.strftime("%Y-%m-%d %H:%M")}
        tasks[tid] = t

    def run():
        t["status"] = "running"
        try:
            t["result"] = work(t)
            if t["status"] == "running":
                t["status"] = "cancelled" if t["cancel"] else "done"
                if t["status"] == "done":
                    t["progress"], t["processed"] = 100, t["total"]
        except Exception as e:
            t["status"] = "cancelled" if t["cancel"] else "failed"
            t["error"] = str(e)
        print("TASK %d %s %s %s" % (tid, ttype, t["status"], t["error"] or ""), flush=True)

    threading.Thread(target=run, daemon=True).start()
    return t


def step(t, done, total):
    """Progress, pause and cancel points of a running task."""
    while t["pause"] and not t["cancel"]:
        time.sleep(0.1)
    if t["cancel"]:
        raise RuntimeError("cancelled")
    t["processed"], t["total"] = done, total
    t["progress"] = int(done * 100 / total) if total else 100


def task_card(t):
    return {k: t[k] for k in ("id", "type", "typeLabel", "status", "progress", "processed", "total")}


def duplicate_scan(t):
    index_media()
    files = [a["path"] for a in assets.values() if a["parent"] is None]
    seen, dups = {}, []
    for n, p in enumerate(files):
        step(t, n, len(files))
        h = hashlib.sha256(open(p, "rb").read()).hexdigest()
        if h in seen:
            dups.append([seen[h], p])
        else:
            seen[h] = p
        time.sleep(float(os.environ.get("PC_STUB_STEP_S", "0.2")))
    return {"note": "发现 %d 组重复文件" % len(dups)}


def reindex(t):
    before = len(assets)
    files = list(os.walk(MEDIA))
    for n, _ in enumerate(files):
        step(t, n, len(files))
        time.sleep(float(os.environ.get("PC_STUB_STEP_S", "0.2")))
    index_media()
    return {"note": "索引完成：%d 个文件（新增 %d）" % (len(assets), len(assets) - before)}


def backup(t):
    dest = os.path.join(STATE, "backup")
    os.makedirs(dest, exist_ok=True)
    files = [a["path"] for a in assets.values() if a["parent"] is None]
    for n, p in enumerate(files):
        step(t, n, len(files))
        rel = os.path.relpath(p, MEDIA)
        os.makedirs(os.path.dirname(os.path.join(dest, rel)), exist_ok=True)
        shutil.copy2(p, os.path.join(dest, rel))
        time.sleep(float(os.environ.get("PC_STUB_STEP_S", "0.2")))
    size = sum(os.path.getsize(f) for f in files)
    return {"note": "备份完成：%d 个文件" % len(files), "size": size}


def backed_up_bytes():
    dest = os.path.join(STATE, "backup")
    total = 0
    for a in list(assets.values()):
        if a["parent"] is None:
            copy = os.path.join(dest, os.path.relpath(a["path"], MEDIA))
            if os.path.exists(copy) and os.path.getsize(copy) == os.path.getsize(a["path"]):
                total += os.path.getsize(a["path"])
    return total


# ---------- media (ffprobe / ffmpeg) ----------

def ffprobe(path):
    out = subprocess.run(["ffprobe", "-v", "error", "-print_format", "json", "-show_format", "-show_streams", path],
                         capture_output=True, text=True, check=True).stdout
    return json.loads(out)


def probe_info(aid):
    path = assets[aid]["path"]
    j = ffprobe(path)
    fmt = j.get("format", {})
    streams = []
    for s in j.get("streams", []):
        rate = s.get("avg_frame_rate", "0/1")
        num, _, den = rate.partition("/")
        fps = round(float(num) / float(den), 3) if den not in ("", "0") and float(num) > 0 else None
        tags = s.get("tags", {})
        streams.append({
            "index": s.get("index", 0), "type": s.get("codec_type", ""), "codec": s.get("codec_name", ""),
            "codecLong": s.get("codec_long_name", ""), "width": s.get("width"), "height": s.get("height"),
            "duration": float(s["duration"]) if s.get("duration") else None,
            "bitrate": int(s["bit_rate"]) if s.get("bit_rate") else None,
            "sampleRate": int(s["sample_rate"]) if s.get("sample_rate") else None,
            "channels": s.get("channels"), "channelLayout": s.get("channel_layout", ""), "fps": fps,
            "pixFmt": s.get("pix_fmt", ""), "colorSpace": s.get("color_space", ""),
            "colorTransfer": s.get("color_transfer", ""), "colorPrimaries": s.get("color_primaries", ""),
            "hdr": s.get("color_transfer", "") in ("smpte2084", "arib-std-b67"),
            "bitDepth": 10 if "10" in s.get("pix_fmt", "") else 8,
            "language": tags.get("language", ""), "title": tags.get("title", ""),
            "startTime": float(s.get("start_time") or 0),
        })
    return {"assetId": aid, "fileName": os.path.basename(path), "container": fmt.get("format_name", ""),
            "duration": float(fmt.get("duration") or 0), "totalBitrate": int(fmt.get("bit_rate") or 0),
            "size": int(fmt.get("size") or os.path.getsize(path)),
            "video": [s for s in streams if s["type"] == "video"], "audio": [s for s in streams if s["type"] == "audio"],
            "subtitle": [s for s in streams if s["type"] == "subtitle"], "streams": streams}


def subtitles_of(aid):
    path = assets[original_of(aid)]["path"]
    stem = os.path.splitext(os.path.basename(path))[0]
    folder = os.path.dirname(path)
    return sorted(os.path.join(folder, f) for f in os.listdir(folder)
                  if os.path.splitext(f)[1].lower() in SUB_EXT and f.startswith(stem))


def derive(t, aid, tag, ext, args):
    """Runs ffmpeg on the asset into a derived file that joins its versions."""
    src = assets[aid]["path"]
    root = original_of(aid)
    out_dir = os.path.join(STATE, "derived", str(root))
    os.makedirs(out_dir, exist_ok=True)
    stem = os.path.splitext(os.path.basename(assets[root]["path"]))[0]
    out = os.path.join(out_dir, "%s.%s.%s" % (stem, tag, ext))
    step(t, 0, 1)
    proc = subprocess.Popen(["ffmpeg", "-y", "-v", "error", "-i", src] + args + [out],
                            stderr=subprocess.PIPE, text=True)
    while proc.poll() is None:
        if t["cancel"]:
            proc.kill()
            raise RuntimeError("cancelled")
        time.sleep(0.1)
    if proc.returncode != 0:
        raise RuntimeError("ffmpeg: " + proc.stderr.read().strip()[-300:])
    with lock:
        new_id = max(assets) + 1
        assets[new_id] = {"path": out, "parent": root, "kind": kind_of(out)}
    return {"assetId": aid, "derivedAssetId": new_id, "fileName": os.path.basename(out),
            "newSize": os.path.getsize(out), "fixType": tag,
            "note": "电脑处理完成：%s（原始不动）" % os.path.basename(out)}


def loudness(path):
    r = subprocess.run(["ffmpeg", "-v", "info", "-i", path, "-af", "volumedetect", "-vn", "-f", "null", "-"],
                       capture_output=True, text=True)
    m = re.search(r"mean_volume: (-?[\d.]+) dB", r.stderr)
    return float(m.group(1)) if m else None, r.stderr


def rescue_scan(t, aid):
    """The seven checks: audio, subtitle, video, sync, codec, hdr, corrupt."""
    step(t, 0, 3)
    p = probe_info(aid)
    problems = []
    if not p["audio"]:
        problems.append({"type": "audio", "severity": "error", "label": "没有音轨", "fix": "MEDIA_AUDIO_FIX"})
    else:
        mean, _ = loudness(assets[aid]["path"])
        if mean is not None and mean < -30:
            problems.append({"type": "audio", "severity": "warn", "label": "音量过低（%.1f dB）" % mean,
                             "fix": "LOUDNESS_NORMALIZE"})
    step(t, 1, 3)
    if not p["subtitle"] and not subtitles_of(aid):
        problems.append({"type": "subtitle", "severity": "warn", "label": "没有字幕", "fix": None})
    if not p["video"] and assets[aid]["kind"] == "video":
        problems.append({"type": "video", "severity": "error", "label": "没有画面", "fix": None})
    delays = {}
    if p["video"] and p["audio"]:
        skew = int(round((p["audio"][0]["startTime"] - p["video"][0]["startTime"]) * 1000))
        if abs(skew) >= 40:
            problems.append({"type": "sync", "severity": "warn", "label": "音画偏差 %d ms" % skew, "fix": None})
            delays["audioDelayMs"] = -skew
    odd = [s["codec"] for s in p["video"] + p["audio"] if s["codec"] not in ("h264", "aac", "mp3", "opus", "vp9", "hevc")]
    if odd:
        problems.append({"type": "codec", "severity": "warn", "label": "非常见编码：" + ",".join(odd), "fix": "MEDIA_COMPAT_COPY"})
    if any(s["hdr"] for s in p["video"]):
        problems.append({"type": "hdr", "severity": "warn", "label": "HDR 片源", "fix": None})
    step(t, 2, 3)
    check = subprocess.run(["ffmpeg", "-v", "error", "-i", assets[aid]["path"], "-f", "null", "-"],
                           capture_output=True, text=True)
    if check.stderr.strip():
        problems.append({"type": "corrupt", "severity": "error", "label": "文件有损坏的数据", "fix": "MEDIA_COMPAT_COPY"})
    return {"assetId": aid, "fileName": p["fileName"], "problems": problems,
            "suggestions": {"videoSettings": {}, "audioSettings": {}, "delays": delays,
                            "compatMode": bool(odd), "subtitleAction": None},
            "note": "诊断完成：%d 个问题" % len(problems)}


AUDIO_FIX = {
    "LOUDNESS_NORMALIZE": ["-af", "loudnorm=I=-12"],
    "VOICE_BOOST": ["-af", "highpass=f=120,lowpass=f=6000,volume=1.8"],
    "AUDIO_DENOISE": ["-af", "afftdn"],
    "MONO_TO_STEREO": ["-ac", "2"],
}
H265_PRESET = {  # the app's preset -> what ffmpeg makes of it
    "save_space": ["-vf", "scale='min(2560,iw)':-2", "-crf", "30"],
}


def command(ctype, payload):
    aid = int(payload["assetId"]) if payload.get("assetId") else None
    if aid is not None and aid not in assets:
        raise Fail(404, "没有这个文件")
    res = {"kind": ctype}
    if ctype == "SEND_TO_PC":
        target = payload.get("targetDir", "").strip().strip("/")
        if ".." in target.split("/"):
            raise Fail(400, "目标目录无效")
        ticket = secrets.token_hex(8)
        uploads[ticket] = target
        res["uploadUrl"] = "/api/mobile/upload?ticket=" + ticket
    elif ctype == "REQUEST_FILE":
        res["downloadUrl"] = "/api/mobile/download/%d?token=%s" % (aid, file_token(aid))
        res["fileName"] = os.path.basename(assets[aid]["path"])
    elif ctype == "OPEN_ASSET_ON_PC":
        print("OPEN %d %s" % (aid, assets[aid]["path"]), flush=True)
        res["note"] = "已在电脑上打开 " + os.path.basename(assets[aid]["path"])
    elif ctype == "START_DUPLICATE_SCAN":
        res["taskId"] = new_task(ctype, "重复文件扫描", duplicate_scan)["id"]
        res["note"] = "已开始扫描重复文件"
    elif ctype == "START_INDEX":
        res["taskId"] = new_task(ctype, "重建索引", reindex)["id"]
        res["note"] = "已开始重建索引"
    elif ctype == "CANCEL_TASK":
        t = tasks.get(int(payload.get("taskId", 0)))
        if t is None:
            raise Fail(404, "没有这个任务")
        if t["status"] in ("queued", "running"):
            t["cancel"] = True
        res["cancelled"] = t["status"] in ("queued", "running")
        res["status"] = t["status"]
    elif ctype in ("START_BACKUP", "PAUSE_BACKUP", "RESUME_BACKUP"):
        active = [t for t in tasks.values() if t["type"] == "BACKUP" and t["status"] in ("queued", "running")]
        if ctype == "START_BACKUP":
            t = active[0] if active else new_task("BACKUP", "备份", backup)
            res["taskId"], res["note"] = t["id"], "备份已开始"
        elif not active:
            raise Fail(409, "没有进行中的备份")
        else:
            active[0]["pause"] = ctype == "PAUSE_BACKUP"
            res["note"] = "备份已暂停" if ctype == "PAUSE_BACKUP" else "备份已继续"
    elif ctype == "MEDIA_COMPAT_COPY":
        res["taskId"] = new_task(ctype, "兼容副本", lambda t: derive(
            t, aid, "compat", "mp4", ["-c:v", "libx264", "-preset", "veryfast", "-c:a", "aac", "-movflags", "+faststart"]), aid)["id"]
        res["note"] = "电脑正在生成兼容副本"
    elif ctype == "MEDIA_RESCUE_SCAN":
        res["taskId"] = new_task(ctype, "影音急救诊断", lambda t: rescue_scan(t, aid), aid)["id"]
        res["note"] = "电脑正在诊断"
    elif ctype == "MEDIA_RESCUE_APPLY":
        res["applied"] = True
        res["note"] = "建议已写入电脑端播放配置"
    elif ctype == "MEDIA_AUDIO_FIX":
        fix = payload.get("fixType", "")
        if fix not in AUDIO_FIX:
            raise Fail(400, "未知的修复类型")
        res["taskId"] = new_task(ctype, "音频修复", lambda t: derive(t, aid, fix.lower(), "mp4",
                                                                  ["-c:v", "copy"] + AUDIO_FIX[fix] + ["-c:a", "aac"]), aid)["id"]
        res["note"] = "电脑正在处理音频"
    elif ctype == "MEDIA_EXTRACT_AUDIO":
        fmt = payload.get("format", "mp3")
        res["taskId"] = new_task(ctype, "提取音轨", lambda t: derive(t, aid, "audio", fmt, ["-vn"]), aid)["id"]
        res["note"] = "电脑正在提取音轨"
    elif ctype == "MEDIA_ENHANCE":
        res["taskId"] = new_task(ctype, "画质增强", lambda t: derive(
            t, aid, "enhanced", "mp4", ["-vf", "scale=iw*2:ih*2:flags=lanczos,unsharp", "-c:v", "libx264", "-preset", "veryfast", "-c:a", "copy"]), aid)["id"]
        res["note"] = "电脑正在增强画质"
    elif ctype == "MEDIA_TRANSCODE_H265":
        preset = payload.get("preset", "")
        if preset not in H265_PRESET:
            raise Fail(400, "未知的压缩预设")
        res["taskId"] = new_task(ctype, "H.265 压缩", lambda t: derive(
            t, aid, "h265", "mp4", H265_PRESET[preset] + ["-c:v", "libx265", "-preset", "ultrafast", "-c:a", "copy"]), aid)["id"]
        res["note"] = "电脑正在压缩为 H.265"
    else:
        raise Fail(400, "未知指令：" + ctype)
    with lock:
        cid = next_command[0]
        next_command[0] += 1
    return {"commandId": cid, "type": ctype, "status": "accepted", "result": res}


def backup_status():
    total = sum(os.path.getsize(a["path"]) for a in assets.values() if a["parent"] is None)
    done = backed_up_bytes()
    jobs = [t for t in tasks.values() if t["type"] == "BACKUP"]

    def job(t):
        return {"id": t["id"], "backupId": "bk-%d" % t["id"], "status": "PAUSED" if t["pause"] and t["status"] == "running" else t["status"].upper(),
                "type": "full", "at": t["at"], "size": (t["result"] or {}).get("size")}
    active = [job(t) for t in jobs if t["status"] in ("queued", "running")]
    ok = [t for t in jobs if t["status"] == "done"]
    return {"pc_online": True, "pc_name": PC_NAME,
            "restore_readiness_pct": int(done * 100 / total) if total else 100,
            "unprotected_data_gb": round((total - done) / 1024 ** 3, 6),
            "active_job": active[0] if active else None,
            "last_success": {"backupId": "bk-%d" % ok[-1]["id"], "at": ok[-1]["at"],
                             "size": ok[-1]["result"]["size"], "type": "full"} if ok else None,
            "recent_jobs": [job(t) for t in jobs[-5:]]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, status, obj):
        out = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def ok(self, data):
        self.send_json(200, {"code": 0, "message": "ok", "data": data})

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in device_tokens:
            raise Fail(401, "设备未配对或令牌已失效")

    def file_asset(self, query, aid):
        tok = query.get("token", [""])[0]
        if token_asset(tok) != aid:
            raise Fail(403, "文件令牌无效")

    def send_file(self, path, ctype="application/octet-stream"):
        size = os.path.getsize(path)
        start, end = 0, size - 1
        rng = re.match(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if rng and (rng.group(1) or rng.group(2)):
            if rng.group(1):
                start = int(rng.group(1))
                end = int(rng.group(2)) if rng.group(2) else size - 1
            else:
                start = max(0, size - int(rng.group(2)))
            end = min(end, size - 1)
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        else:
            self.send_response(200)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(end - start + 1))
        self.end_headers()
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(65536, left))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)

    def compat_stream(self, aid, query):
        track = int(query.get("audioTrack", ["0"])[0])
        ss = query.get("ss", [""])[0]
        args = ["ffmpeg", "-v", "error"] + (["-ss", ss] if ss else []) + ["-i", assets[aid]["path"],
                "-map", "0:v:0?", "-map", "0:a:%d?" % track, "-c:v", "libx264", "-preset", "ultrafast",
                "-c:a", "aac", "-f", "mpegts", "pipe:1"]
        proc = subprocess.Popen(args, stdout=subprocess.PIPE, stderr=subprocess.DEVNULL)
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True
        try:
            while True:
                chunk = proc.stdout.read(65536)
                if not chunk:
                    break
                self.wfile.write(chunk)
        finally:
            proc.kill()

    def route(self):
        u = urllib.parse.urlparse(self.path)
        q = urllib.parse.parse_qs(u.query)
        path = u.path
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        m = self.command == "GET" and re.match(r"^/api/mobile/media/(\d+)/(stream|probe|subtitles|versions|compat-stream|link)$", path)
        if self.command == "POST" and path == "/api/mobile/pair/claim":
            body = json.loads(raw or b"{}")
            if str(body.get("code", "")).strip() != CODE:
                raise Fail(403, "配对码错误或已过期")
            token = secrets.token_hex(24)
            device_tokens.add(token)
            print("PAIRED %s" % body.get("device", {}).get("device_name"), flush=True)
            return self.ok({"device_token": token, "expires_in": "2592000", "pc_name": PC_NAME})
        if self.command == "GET" and path == "/api/mobile/health":
            self.bearer()
            return self.ok({"pc_online": True, "pc_name": PC_NAME, "platform": sys.platform,
                            "app_version": APP_VERSION, "backup_engine": "copy"})
        if self.command == "GET" and path == "/api/mobile/search":
            self.bearer()
            t0 = time.time()
            query = q.get("q", [""])[0].strip().lower()
            index_media()
            hits = [card(i) for i, a in sorted(assets.items())
                    if a["parent"] is None and query and query in os.path.basename(a["path"]).lower()]
            return self.ok({"query": query, "confidence": "exact", "results": hits,
                            "searchTimeMs": int((time.time() - t0) * 1000), "costLevel": 1})
        if self.command == "GET" and path == "/api/mobile/backup/status":
            self.bearer()
            return self.ok(backup_status())
        if self.command == "GET" and path == "/api/mobile/tasks":
            self.bearer()
            return self.ok([task_card(t) for t in sorted(tasks.values(), key=lambda t: -t["id"])])
        tm = re.match(r"^/api/mobile/tasks/(\d+)$", path)
        if self.command == "GET" and tm:
            self.bearer()
            t = tasks.get(int(tm.group(1)))
            if t is None:
                raise Fail(404, "没有这个任务")
            return self.ok(dict(task_card(t), error=t["error"], result=t["result"] if t["status"] == "done" else None))
        if self.command == "POST" and path == "/api/mobile/commands":
            self.bearer()
            body = json.loads(raw or b"{}")
            return self.ok(command(body.get("type", ""), body.get("payload") or {}))
        if self.command == "PUT" and path == "/api/mobile/upload":
            self.bearer()
            target = uploads.get(q.get("ticket", [""])[0])
            name = os.path.basename(q.get("name", [""])[0])
            if target is None or not name:
                raise Fail(400, "上传票据无效")
            folder = os.path.join(INBOX, target)
            os.makedirs(folder, exist_ok=True)
            with open(os.path.join(folder, name), "wb") as f:
                f.write(raw)
            print("RECEIVED %s/%s %d" % (target, name, len(raw)), flush=True)
            out = b'{"received":true,"size":%d}' % len(raw)
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(out)))
            self.end_headers()
            return self.wfile.write(out)
        dm = re.match(r"^/api/mobile/download/(\d+)$", path)
        if self.command == "GET" and dm:
            aid = int(dm.group(1))
            self.file_asset(q, aid)
            return self.send_file(assets[aid]["path"])
        sm = re.match(r"^/api/mobile/media/(\d+)/sub/(\d+)$", path)
        if self.command == "GET" and sm:
            aid = int(sm.group(1))
            self.file_asset(q, aid)
            return self.send_file(subtitles_of(aid)[int(sm.group(2))], "text/plain; charset=utf-8")
        if m:
            aid, what = int(m.group(1)), m.group(2)
            if aid not in assets:
                raise Fail(404, "没有这个文件")
            if what == "link":
                self.bearer()
                tok = file_token(aid)
                return self.ok({"requestUrl": "/api/mobile/media/%d/stream?token=%s" % (aid, tok),
                                "probeUrl": "/api/mobile/media/%d/probe?token=%s" % (aid, tok),
                                "compatUrl": "/api/mobile/media/%d/compat-stream?token=%s" % (aid, tok),
                                "expiresInSeconds": 600})
            self.file_asset(q, aid)
            if what == "stream":
                return self.send_file(assets[aid]["path"])
            if what == "probe":
                return self.ok(probe_info(aid))
            if what == "subtitles":
                tok = file_token(aid)
                subs = [{"idx": i, "name": os.path.basename(p), "size": os.path.getsize(p),
                         "requestUrl": "/api/mobile/media/%d/sub/%d?token=%s" % (aid, i, tok)}
                        for i, p in enumerate(subtitles_of(aid))]
                return self.ok({"assetId": aid, "fileName": os.path.basename(assets[aid]["path"]),
                                "size": os.path.getsize(assets[aid]["path"]), "subtitles": subs})
            if what == "versions":
                root = original_of(aid)
                family = [i for i, a in sorted(assets.items()) if i == root or a["parent"] == root]
                out = []
                for i in family:
                    p = probe_info(i)
                    v = p["video"][0] if p["video"] else {}
                    out.append({"id": i, "fileName": os.path.basename(assets[i]["path"]),
                                "versionKind": "original" if i == root else os.path.basename(assets[i]["path"]).split(".")[-2],
                                "processingVersion": 1, "size": p["size"], "width": v.get("width"), "height": v.get("height"),
                                "path": assets[i]["path"], "isOriginal": i == root,
                                "derivedAt": None if i == root else time.strftime("%Y-%m-%d %H:%M", time.localtime(os.path.getmtime(assets[i]["path"]))),
                                "requestUrl": "/api/mobile/media/%d/stream?token=%s" % (i, file_token(i))})
                return self.ok({"assetId": aid, "versions": out})
            if what == "compat-stream":
                return self.compat_stream(aid, q)
        raise Fail(404, "没有这个接口")

    def handle_any(self):
        try:
            self.route()
        except Fail as e:
            self.send_json(e.status, {"code": e.status, "message": str(e), "data": None})
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:
            self.send_json(500, {"code": 500, "message": "电脑端出错：%s" % e, "data": None})

    do_GET = do_POST = do_PUT = handle_any

    def log_message(self, fmt, *args):
        print("%s %s" % (self.address_string(), fmt % args), flush=True)


if __name__ == "__main__":
    args = sys.argv[1:]
    CODE = "%06d" % random.randint(0, 999999)
    if "--code" in args:
        i = args.index("--code")
        CODE = args[i + 1]
        del args[i:i + 2]
    port, MEDIA, INBOX = int(args[0]), os.path.abspath(args[1]), os.path.abspath(args[2])
    STATE = os.path.abspath(args[3]) if len(args) > 3 else os.path.join(INBOX, ".pc-stub-state")
    for d in (MEDIA, INBOX, STATE):
        os.makedirs(d, exist_ok=True)
    index_media()
    url = "http://127.0.0.1:%d" % port
    print("pc stand-in on %s" % url, flush=True)
    print("PAIRING CODE %s" % CODE, flush=True)
    print("QR %s" % json.dumps({"code": CODE, "url": url}), flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
