module.exports = function (grunt) {
  grunt.registerTask('build', function () {
    grunt.file.write('build/src/demo.built.js', '// built for ' + process.env.NIAGARA_HOME + '\n');
  });
};
