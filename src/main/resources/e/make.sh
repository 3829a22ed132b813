#!/bin/sh
# Writes the screen table "0" from its source 0.txt (syntax: see 0.txt).
cd "$(dirname "$0")" && LC_ALL=C awk '
function num(t,   n, i) {
    if (t !~ /^-?0x/) return t + 0
    for (i = index(t, "x") + 1; i <= length(t); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(t, i, 1))) - 1
    return t ~ /^-/ ? -n : n
}
FNR == 1 { pos = 0; pass++ }
{
    sub(/#.*/, "")
    for (i = 1; i <= NF; i++) {
        if ($i == "u8") w = 1; else if ($i == "s16") w = 2; else if ($i == "s32") w = 4
        else if ($i ~ /^@/) at[substr($i, 2)] = pos
        else {
            v = $i ~ /^=/ ? at[substr($i, 2)] : num($i)
            if (v < 0) v += 256 ^ w
            if (pass == 2) for (k = w - 1; k >= 0; k--) printf "%c", int(v / 256 ^ k) % 256
            pos += w
        }
    }
}' 0.txt 0.txt > 0
