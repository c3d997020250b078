#!/usr/bin/env python3
"""Stand-in for the institute's portal server (portal.example), which can't be had here.

A small working replacement of the API the app calls (../shared/portal-api.md), for running and
testing the app on this machine. It listens on 127.0.0.1 as an HTTPS proxy that accepts only
CONNECT portal.example:443, then speaks TLS itself with the certificate the build makes, and
computes every answer from portal-data.json and from what was posted before (sign-ins, tokens,
inquiries, admission requests, changed credentials). Images and documents are small PNGs of one
colour. It prints "PORT <n>" once it listens.

Usage: python3 stubs/portal.py CERT.pem KEY.pem [PORT]
"""
import hashlib, json, math, os, re, secrets, socketserver, ssl, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'portal-data.json'), encoding='utf-8'))
PREFIX = '/api/mobile/v1'
COURSE_PAGE, STUDENT_PAGE = 3, 2
ULID = re.compile(r'[0-9A-HJKMNP-TV-Z]{26}', re.I)
INQUIRY_FIELDS = ['course_ulid', 'batch_ulid', 'stu_name', 'stu_dob', 'stu_father', 'stu_contact', 'stu_email', 'stu_gender', 'stu_state_id', 'stu_district_id', 'request_key']

lock = threading.Lock()
tokens, inquiries, admission_requests = {}, {}, {}


class Fail(Exception):
    def __init__(self, status, message): super().__init__(message); self.status, self.message = status, message


def png(color, width=64, height=40):
    rgb = bytes.fromhex(color.lstrip('#'))
    raw = (b'\x00' + rgb * width) * height
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def paths(value):
    """Every document path that a student's records name."""
    if isinstance(value, dict): return [p for v in value.values() for p in paths(v)]
    if isinstance(value, list): return [p for v in value for p in paths(v)]
    return [value] if isinstance(value, str) and value.startswith('/documents/') else []


def paged(items, query, size):
    page = int(query.get('page', ['1'])[0] or 1)
    return {'data': items[(page - 1) * size:page * size], 'total': len(items), 'page': page, 'last_page': max(1, math.ceil(len(items) / size))}


def find(items, key, value, what):
    for item in items:
        if str(item.get(key)) == str(value): return item
    raise Fail(404, what + ' not found.')


def course_of(ulid):
    if not ULID.fullmatch(ulid or ''): raise Fail(422, 'Invalid course.')
    return find(DATA['courses'], 'course_ulid', ulid, 'Course')


def batch_of(course, ulid):
    try: return find(course['batches'], 'batch_ulid', ulid, 'Batch')
    except Fail: raise Fail(422, 'The selected batch is not open for this course.')


def record(admission):
    course = course_of(admission['course_ulid'])
    return {'course_name': course['name'], 'batch_name': batch_of(course, admission['batch_ulid'])['batch_name'], 'roll_number': admission['roll_number']}


def fees(admission):
    after = admission['course_fees'] - admission['discount']
    paid = sum(p['payment_amount'] for p in admission['payments'])
    return {'course_fees': admission['course_fees'], 'discount': admission['discount'], 'fees_after_discount': after, 'total_paid': paid, 'pending_amount': after - paid}


def admission_item(a, with_fees):
    item = dict(record(a), admission_ulid=a['admission_ulid'], admission_status=a['admission_status'], admission_date=a['admission_date'])
    return dict(item, **fees(a)) if with_fees else item


def exam_item(student, e):
    a = find(student['admissions'], 'admission_ulid', e['admission_ulid'], 'Admission')
    return dict(record(a), examresult_ulid=e['examresult_ulid'], exam_name=e['exam_name'], exam_status=e['exam_status'], exam_results_status=e['exam_results_status'])


def published(student):
    return [e for e in student['exams'] if e['exam_results_status'] == 'Published']


def grade(percent):
    return next(g for limit, g in ((75, 'A'), (60, 'B'), (45, 'C'), (33, 'D'), (0, 'F')) if percent >= limit)


def result(student, e):
    subjects, obt, top, passed = [], 0, 0, True
    for s in e['subjects']:
        o, m = s['obtained_theory_marks'] + s['obtained_practical_marks'], s['max_theory_marks'] + s['max_practical_marks']
        percent = round(100 * o / m, 2)
        passed = passed and percent >= 33
        subjects.append(dict(s, subject_obt=o, subject_max=m, subject_percent=percent, subject_result='Pass' if percent >= 33 else 'Fail'))
        obt, top = obt + o, top + m
    percent = round(100 * obt / top, 2) if top else 0
    return {'exam': exam_item(student, e), 'data': {'obt': obt, 'max': top, 'percent': percent, 'grade': grade(percent), 'result': 'Pass' if passed else 'Fail'},
            'session': e['session'], 'course_session': e['course_session'], 'subjects': subjects}


def student_list(student, module, query):
    if module == 'admissions': items = [admission_item(a, False) for a in student['admissions']]
    elif module == 'fees': items = [admission_item(a, True) for a in student['admissions']]
    elif module == 'idcards': items = [dict(record(a), front_path=a['front_path'], back_path=a['back_path']) for a in student['admissions']]
    elif module == 'exams': items = [exam_item(student, e) for e in student['exams']]
    elif module == 'admitcards': items = [dict(exam_item(student, e), document_path=e['admit_card_path']) for e in student['exams'] if e.get('admit_card_path')]
    elif module == 'results': items = [exam_item(student, e) for e in published(student)]
    else: items = [dict(exam_item(student, e), marksheet_number=e['marksheet_number'], marksheet_path=e['marksheet_path'],
                        certificate_path=e['certificate_path'] if e['certificate_allowed'] else '', certificate_allowed=e['certificate_allowed']) for e in published(student)]
    return paged(items, query, STUDENT_PAGE)


def dashboard(student):
    profile, money = student['profile'], [fees(a) for a in student['admissions']]
    return {'student': {'stu_name': profile['stu_name'], 'stu_enrollment_no': profile['stu_enrollment_no']},
            'stats': {'admissions': len(student['admissions']), 'exams': len(student['exams']), 'published_results': len(published(student)),
                      'paid': sum(f['total_paid'] for f in money), 'pending': sum(f['pending_amount'] for f in money)},
            'menu': student['menu'], 'profile_completion': round(100 * sum(1 for v in profile.values() if v) / len(profile))}


def change_credential(student, body):
    username = str(body.get('username', '')).strip()
    if not username: raise Fail(422, 'The username field is required.')
    if body.get('current_password') != student['password']: raise Fail(422, 'The current password is incorrect.')
    if len(str(body.get('new_password', ''))) < 6: raise Fail(422, 'The new password must be at least 6 characters.')
    if body.get('new_password') != body.get('new_password_confirmation'): raise Fail(422, 'The new password confirmation does not match.')
    if any(s is not student and s['username'] == username for s in DATA['students']): raise Fail(422, 'The username has already been taken.')
    student['username'], student['password'] = username, body['new_password']
    for t in [t for t, s in tokens.items() if s is student]: del tokens[t]
    return {'message': 'Credentials updated. Please sign in again.'}


def request_admission(student, body):
    course = course_of(body.get('course_ulid'))
    batch = batch_of(course, body.get('batch_ulid'))
    key = str(body.get('request_key') or '')
    if not key: raise Fail(422, 'The request key field is required.')
    if (id(student), key) not in admission_requests:
        number = 'AR-%05d' % (len(admission_requests) + 1)
        admission_requests[id(student), key] = {'message': 'Request ' + number + ' for ' + course['name'] + ' (' + batch['batch_name'] + ') received.', 'status': 'Pending', 'request_number': number}
    return admission_requests[id(student), key]


def inquiry(body):
    for field in INQUIRY_FIELDS:
        if str(body.get(field, '')).strip() in ('', '0'): raise Fail(422, 'The ' + field.replace('_', ' ') + ' field is required.')
    if body.get('website'): raise Fail(422, 'The inquiry could not be accepted.')
    batch_of(course_of(body['course_ulid']), body['batch_ulid'])
    state = find(DATA['states'], 'state_id', body['stu_state_id'], 'State')
    try: find(state['districts'], 'district_id', body['stu_district_id'], 'District')
    except Fail: raise Fail(422, 'The selected district is not in the selected state.')
    if body['request_key'] not in inquiries:
        inquiries[body['request_key']] = {'message': 'Thank you, ' + body['stu_name'] + '. Your enquiry has been received.',
                                          'inquiry': {'inquiry_number': 'INQ-%05d' % (len(inquiries) + 1), 'stu_name': body['stu_name']}}
    return inquiries[body['request_key']]


def student_call(student, method, path, query, body):
    parts = path.strip('/').split('/')
    if method == 'POST' and path == '/credential': return change_credential(student, body)
    if method == 'POST' and path == '/admission-requests': return request_admission(student, body)
    if method != 'GET': raise Fail(405, 'Method not allowed.')
    if path == '/dashboard': return dashboard(student)
    if path == '/profile': return {'data': student['profile'], 'documents': student['documents']}
    if path == '/help': return {'data': {k: v for k, v in DATA['help'].items() if k != 'documents'}, 'documents': DATA['help']['documents']}
    if path == '/credential': return {'username': student['username']}
    if parts[0] == 'admission-request-form' and len(parts) == 2:
        course = course_of(parts[1])
        return {'course': {'name': course['name'], 'course_ulid': course['course_ulid']}, 'batches': course['batches']}
    if parts[0] in ('admissions', 'fees', 'idcards', 'exams', 'admitcards', 'results', 'certifications') and len(parts) == 1:
        return student_list(student, parts[0], query)
    if parts[0] in ('admissions', 'fees') and len(parts) == 2:
        a = find(student['admissions'], 'admission_ulid', parts[1], 'Admission')
        data = dict(admission_item(a, True))
        if parts[0] == 'fees': data['payments'] = a['payments']
        return {'data': data}
    if parts[0] == 'exams' and len(parts) == 2:
        e = find(student['exams'], 'examresult_ulid', parts[1], 'Exam')
        return {'data': dict(exam_item(student, e), session=e['session'], course_session=e['course_session']), 'papers': e['papers']}
    if parts[0] == 'results' and len(parts) == 2:
        return result(student, find(published(student), 'examresult_ulid', parts[1], 'Result'))
    raise Fail(404, 'Not found.')


def document(student, path):
    if path not in paths(student) + paths(DATA['help']): raise Fail(404, 'Document not found.')
    return png('#' + hashlib.sha1(path.encode()).hexdigest()[:6], 120, 80)


def answer(method, target, headers, body):
    url = urlsplit(target)
    path, query = url.path, parse_qs(url.query)
    if path.startswith('/media/') and path[7:] in DATA['media']: return png(DATA['media'][path[7:]])
    if not path.startswith(PREFIX): raise Fail(404, 'Not found.')
    path = path[len(PREFIX):]
    if method == 'GET' and path == '/config': return DATA['config']
    if method == 'GET' and path == '/courses':
        q = query.get('q', [''])[0].strip().lower()
        found = [{k: c[k] for k in ('course_ulid', 'name', 'category', 'code', 'duration', 'image_url')} for c in DATA['courses'] if q in c['name'].lower() or q in c['code'].lower()]
        return paged(found, query, COURSE_PAGE)
    if method == 'GET' and path.startswith('/courses/'):
        c = course_of(path[9:])
        return {'course': {k: v for k, v in c.items() if k not in ('fees', 'batches')}, 'fees': c['fees']}
    if method == 'GET' and path.startswith('/enrollment-form/'):
        c = course_of(path[17:])
        return {'course': {'name': c['name']}, 'batches': c['batches'], 'states': [{'state_id': s['state_id'], 'state_name': s['state_name']} for s in DATA['states']]}
    if method == 'GET' and path == '/locations/districts':
        return {'data': find(DATA['states'], 'state_id', query.get('state_id', [''])[0], 'State')['districts']}
    if method == 'POST' and path == '/inquiries': return inquiry(body)
    if method == 'POST' and path == '/auth/login':
        username, password = str(body.get('username', '')).strip(), str(body.get('password', ''))
        if not username or not password: raise Fail(422, 'The username and password fields are required.')
        for s in DATA['students']:
            if s['username'] == username and s['password'] == password:
                token = secrets.token_hex(24); tokens[token] = s
                return {'token': token, 'message': 'Signed in.'}
        raise Fail(422, 'These credentials do not match our records.')
    auth = headers.get('Authorization', '')
    student = tokens.get(auth[7:]) if auth.startswith('Bearer ') else None
    if path.startswith('/auth/') or path.startswith('/student/'):
        if student is None: raise Fail(401, 'Unauthenticated.')
        if method == 'POST' and path == '/auth/logout':
            del tokens[auth[7:]]
            return {'message': 'Signed out.'}
        if path.startswith('/student/documents/') and method == 'GET': return document(student, path[8:])
        if path.startswith('/student/'): return student_call(student, method, path[8:], query, body)
    raise Fail(404, 'Not found.')


class Portal(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    timeout = 30

    def serve(self):
        length = int(self.headers.get('Content-Length') or 0)
        try:
            body = json.loads(self.rfile.read(length) or b'{}') if length else {}
            with lock: out, status = answer(self.command, self.path, self.headers, body if isinstance(body, dict) else {}), 200
        except Fail as f: out, status = {'message': f.message}, f.status
        except (ValueError, KeyError, TypeError): out, status = {'message': 'The request is not valid.'}, 422
        data = out if isinstance(out, bytes) else json.dumps(out).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'image/png' if isinstance(out, bytes) else 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = serve

    def log_message(self, *args): pass


class Proxy(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline().decode('latin-1').split()
        while self.rfile.readline() not in (b'\r\n', b'\n', b''): pass
        if line[:2] != ['CONNECT', 'portal.example:443']:
            self.wfile.write(b'HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n'); return
        self.wfile.write(b'HTTP/1.1 200 Connection Established\r\n\r\n'); self.wfile.flush()
        try: Portal(CONTEXT.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
        except (ssl.SSLError, OSError): pass


if __name__ == '__main__':
    CONTEXT = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    CONTEXT.load_cert_chain(sys.argv[1], sys.argv[2])
    socketserver.ThreadingTCPServer.daemon_threads = True
    server = socketserver.ThreadingTCPServer(('127.0.0.1', int(sys.argv[3]) if len(sys.argv) > 3 else 0), Proxy)
    print('PORT %d' % server.server_address[1], flush=True)
    server.serve_forever()
