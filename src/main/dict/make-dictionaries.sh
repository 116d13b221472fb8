#!/bin/sh
# Makes the word-engine dictionaries in $1 (packed as assets/dict/ru.txt and assets/dict/en.txt):
# one upper-case word per line, UTF-8, sorted and unique, at least 2 letters.
#   ru.txt: common nouns of hunspell-ru (lower-case entries whose only affix flag is F G H I J K O)
#   en.txt: all-lower-case a-z entries of wamerican
set -e
out=${1:?usage: make-dictionaries.sh OUTDIR}
ru_src=/usr/share/hunspell/ru_RU.dic
en_src=/usr/share/dict/american-english
lower=абвгдеёжзийклмнопрстуфхцчшщъыьэюя
upper=АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ

if [ "$out/ru.txt" -nt "$ru_src" ] && [ "$out/en.txt" -nt "$en_src" ] \
	&& [ "$out/ru.txt" -nt "$0" ] && [ "$out/en.txt" -nt "$0" ]; then
	exit 0
fi
mkdir -p "$out"

# Letters are matched and upper-cased in UTF-8; sort in byte order.
LC_ALL=C.UTF-8 grep -E "^[$lower][$lower]+/[FGHIJKO]\$" "$ru_src" \
	| LC_ALL=C.UTF-8 sed "s|/.*||; y/$lower/$upper/" | LC_ALL=C sort -u > "$out/ru.txt.tmp"
mv "$out/ru.txt.tmp" "$out/ru.txt"

LC_ALL=C grep -E '^[a-z][a-z]+$' "$en_src" | LC_ALL=C tr a-z A-Z | LC_ALL=C sort -u > "$out/en.txt.tmp"
mv "$out/en.txt.tmp" "$out/en.txt"
