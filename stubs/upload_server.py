#!/usr/bin/env python3
"""Stand-in for the admin server's upload_log endpoint, for trying the upload on this machine.

Usage: python3 stubs/upload_server.py PORT DIR
A multipart/form-data POST to a path ending in /upload_log saves its "file" part in DIR under
the file's own name and answers 200 with that name and the bytes saved. Another path gets 404,
a POST without a file part 400.
"""
import email
import email.policy
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class UploadHandler(BaseHTTPRequestHandler):

    def do_POST(self):
        if not self.path.endswith("/upload_log"):
            return self.answer(404, "not found")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
        message = email.message_from_bytes(head + body, policy=email.policy.HTTP)
        for part in message.iter_parts() if message.is_multipart() else []:
            if part.get_param("name", header="content-disposition") == "file" and part.get_filename():
                name = os.path.basename(part.get_filename())
                data = part.get_payload(decode=True)
                with open(os.path.join(sys.argv[2], name), "wb") as f:
                    f.write(data)
                return self.answer(200, "saved %s (%d bytes)" % (name, len(data)))
        return self.answer(400, "no file part")

    def answer(self, code, text):
        data = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    os.makedirs(sys.argv[2], exist_ok=True)
    HTTPServer(("localhost", int(sys.argv[1])), UploadHandler).serve_forever()
