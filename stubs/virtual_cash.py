"""Stand-in for a virtual cash (vpos): the loyalty engine and the fiscal register behind it are not
rebuilt. It sums the check's positions with no discounts, reserves bonuses from the sum, gives each
payment of a closed document an identifier and reports it done when its amount was above 0.

python3 stubs/virtual_cash.py [PORT]   (default port 8090)
"""
import sys
import uuid
from decimal import Decimal

from jsonserver import serve

payments = {}  # payment identifier -> amount


def calculate(check):
    total = Decimal(0)
    for position in check.get('positions') or []:
        position['sum'] = Decimal(position.get('price') or 0) * Decimal(position.get('quant') or 0)
        total += position['sum']
    check['sum'] = total
    return check


def handle(method, path, query, body):
    if path == 'calculateDiscount':
        return 200, calculate(body)
    if path == 'spendBonus':
        check = body['check']
        reserved = min(Decimal(body.get('bonusSum') or 0), check['sum'])
        check['bonusSum'] = reserved
        check['sum'] -= reserved
        return 200, check
    if path == 'total':
        if not body.get('payments'):
            return 200, {'error': 'Document has no payments'}
        identifiers = []
        for payment in body['payments']:
            identifier = str(uuid.uuid4())
            payments[identifier] = Decimal(payment.get('amount') or 0)
            identifiers.append(identifier)
        return 200, {'identifiers': identifiers}
    if path == 'getDocumentsInfo':
        info = {}
        for identifier in body['identifiers']:
            if payments.get(identifier, 0) > 0:
                info[identifier] = {'payload': {'status': 'done'}}
            else:
                info[identifier] = {'payload': {'status': 'fail'}, 'error': f'Payment {identifier} is not registered'}
        return 200, info
    return 404, {'error': f'No such call: {method} /{path}'}


if __name__ == '__main__':
    serve(handle, int(sys.argv[1]) if len(sys.argv) > 1 else 8090)
