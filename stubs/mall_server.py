#!/usr/bin/env python3
"""Stand-in for the mall's HTTP API, which can't be had here: a small working replacement.

It answers the requests that ShopDetails sends, computed from mall_data.json beside it, and serves
the PNGs in img/ as the images. Collections are kept in memory while it runs.
Start: python3 stubs/mall_server.py 8080   (listens on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "mall_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
COLLECTED = set()  # (memLoginID, shopid)


def products(query, shopid, type_=None):
    """Products of the shop, filtered, sorted and paged as the query says; returns (Count, page)."""
    name = query.get("name", "")
    found = [p for p in DATA["products"] if p["ShopID"] == shopid and name in p["Name"]
             and (type_ is None or p["Type"] == type_)]
    found.sort(key=lambda p: p.get(query.get("sorts", "ModifyTime"), ""),
               reverse=query.get("isASC", "true") != "true")
    index, count = int(query.get("pageIndex", "1")), int(query.get("pageCount", "10"))
    return len(found), found[(index - 1) * count:index * count]


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = url.path.strip("/").split("/")
        image = lambda name: "http://%s/img/%s" % (self.headers["Host"], name)
        shopid = query.get("shopid", parts[2] if len(parts) > 2 else "")
        shop = DATA["shops"].get(shopid)
        if parts[0] == "img" and len(parts) == 2 and os.path.isfile(os.path.join(HERE, "img", parts[1])):
            with open(os.path.join(HERE, "img", parts[1]), "rb") as f:
                return self.answer(f.read(), "image/png")
        if shop is None:
            return self.answer(b"", status=404)
        if parts[:2] == ["api", "ShopGGlistNew"]:
            body = {"ImageList": [{"Value": image(g)} for g in shop["Gallery"]]}
        elif parts[:2] == ["api", "product"]:
            count, page = products(query, shopid)
            body = {"Count": count, "Data": [dict(p, MemLoginID=shop["MemLoginID"]) for p in page]}
        elif parts[:2] == ["api", "product1"]:
            count, page = products(query, shopid, int(query.get("type", "0")))
            body = {"Count": count, "Data": [dict(p, OriginalImage=image(p["OriginalImage"])) for p in page]}
        elif parts[:2] == ["api", "shopsinfo"]:
            body = {"Shop": {"ShopName": shop["ShopName"], "HaoPingLV": shop["HaoPingLV"],
                             "Banner": image(shop["Banner"]), "Pic": image(shop["Pic"])}}
        elif parts[:3] == ["api", "Shopcollect", "Check"]:
            body = {"return": "true" if (query.get("memLoginID"), shopid) in COLLECTED else "false"}
        elif parts[:3] == ["api", "Shopcollect", "Add"]:
            key = (query.get("memLoginID"), shopid)
            body = {"return": "300" if key in COLLECTED else "200"}
            COLLECTED.add(key)
        else:
            return self.answer(b"", status=404)
        self.answer(json.dumps(body, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def answer(self, body, kind="text/plain", status=200):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
