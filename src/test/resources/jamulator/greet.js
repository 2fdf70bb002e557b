function (request) {
    greetings++;
    return {status: 201, headers: {'X-Greetings': greetings}, body: resources.greeting + ' ' + request.headers['x-user']};
}
