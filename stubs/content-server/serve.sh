#!/bin/sh
# Stand-in for the content server behind FragmentList.URI_DETAILS (http://content.example/...),
# which can't be had here: a plain static file server (python3's http.server) over this folder,
# whose apps-data/how-to-make-origami--merged-False/downloads/zip/ holds <ident>.zip for each
# lesson of list_en.json. Usage (README): sh stubs/content-server/serve.sh [port], port 80 by default.
cd "$(dirname "$0")" && exec python3 -m http.server "${1:-80}" --bind localhost
