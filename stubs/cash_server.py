"""Stand-in for the Cash Server: keeps online checks and their payment statuses in memory,
apart for each clusterId, and lists the virtual cashes named at start.

python3 stubs/cash_server.py [PORT] [--virtual-cash HOST:PORT ...]   (default port 8081)
"""
import argparse
from collections import defaultdict

from jsonserver import serve

checks = defaultdict(dict)      # clusterId -> documentid -> online check
pay_statuses = defaultdict(dict)  # clusterId -> documentid -> [pay status]
next_id = [0]
virtual_cashes = []


def not_found(path, message):
    return 404, {'errorCode': 404, 'message': message, 'url': '/' + path, 'errorClassName': 'NotFoundException'}


def handle(method, path, query, body):
    cluster = query.get('clusterId', '')
    parts = path.split('/')
    if path == 'v2/virtualCashes/find/active' and method == 'GET':
        return 200, virtual_cashes
    if parts[:2] == ['dictionaries', 'onlinechecks']:
        if method == 'POST' and len(parts) == 2:
            next_id[0] += 1
            body['id'] = next_id[0]
            checks[cluster][body['documentid']] = body
            return 200, {'id': body['id']}
        if len(parts) == 3 and method == 'GET':
            found = checks[cluster].get(parts[2])
            return (200, found) if found else not_found(path, f'Online check {parts[2]} not found')
        if len(parts) == 3 and method == 'PUT':
            checks[cluster][parts[2]] = body
            return 200, {}
    if parts[:2] == ['onlinecheck', 'paystatus']:
        if method == 'POST' and len(parts) == 2:
            pay_statuses[cluster].setdefault(body['documentid'], []).append(body)
            return 200, body
        if len(parts) == 4 and parts[2] == 'isExist' and method == 'GET':
            return 200, bool(pay_statuses[cluster].get(parts[3]))
        if len(parts) == 3 and method == 'GET':
            return 200, pay_statuses[cluster].get(parts[2], [])
        if len(parts) == 3 and method == 'PUT':
            statuses = pay_statuses[cluster].get(parts[2], [])
            for i, status in enumerate(statuses):
                if status['paymentstatusid'] == body['paymentstatusid']:
                    statuses[i] = body
            return 200, {}
    return not_found(path, f'No such call: {method} /{path}')


if __name__ == '__main__':
    args = argparse.ArgumentParser()
    args.add_argument('port', nargs='?', type=int, default=8081)
    args.add_argument('--virtual-cash', action='append', default=[])
    options = args.parse_args()
    for number, address in enumerate(options.virtual_cash):
        host, port = address.rsplit(':', 1)
        virtual_cashes.append({'id': f'vpos_{number}', 'ip': host, 'restPort': int(port), 'loadWeight': 100})
    serve(handle, options.port)
