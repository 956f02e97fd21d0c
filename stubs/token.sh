#!/usr/bin/env bash
# Stand-in for the platform's sign-in service, which is not part of ARIA: prints an HS256 bearer
# token for a role, signed with ARIA_JWT_SECRET (default: the development secret in application.yml).
# Usage: stubs/token.sh ROLE [EMAIL] [USER_ID]
set -euo pipefail
role=${1:?usage: stubs/token.sh ROLE [EMAIL] [USER_ID]}
email=${2:-admin@example.com}
user_id=${3:-1}
secret=${ARIA_JWT_SECRET:-aria-development-secret-change-me-0123456789}

b64url() { openssl base64 -A | tr '+/' '-_' | tr -d '='; }
now=$(date +%s)
header=$(printf '{"alg":"HS256","typ":"JWT"}' | b64url)
payload=$(printf '{"sub":"%s","userId":%s,"role":"%s","iat":%s,"exp":%s}' \
    "$email" "$user_id" "$role" "$now" $((now + 3600)) | b64url)
signature=$(printf '%s.%s' "$header" "$payload" | openssl dgst -sha256 -hmac "$secret" -binary | b64url)
echo "$header.$payload.$signature"
